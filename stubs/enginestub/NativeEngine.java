package enginestub;

import org.mp4parser.Container;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.threegpp.ts26244.LocationInformationBox;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.Path;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native effect engine (libeffect_Effects, libfileinfo): the state its shadows
 * share. Handles, the effects created so far, MP4 headers read with isoparser, and events posted
 * back through a class's own postEventFromNative. No decoding, encoding or GL drawing.
 */
public final class NativeEngine {
    public static final int CHANNEL_STEREO = 12;
    public static final int CHANNEL_MONO = 4;
    public static final int PCM_16BIT = 2;

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    static final Map<Long, Effect> EFFECTS = new ConcurrentHashMap<>();

    private NativeEngine() {}

    static long newHandle() {
        return sNextHandle.getAndIncrement();
    }

    /** What the engine keeps of one effect; the setters store their values here. */
    static final class Effect {
        final int type;
        final String cfg;
        int tag = -1;
        int[] color;
        int bw;
        int lum;
        double con;
        Object frame;
        double factor;
        int mosaic;
        int[] processRect;
        int[] tableRect;
        String music;
        int[] audioParams;
        double percent;
        double volume = 1.0;

        Effect(int type, String cfg) {
            this.type = type;
            this.cfg = cfg;
        }
    }

    /** An MP4 file's header: the fields the engine hands to Java. */
    static final class Mp4Header {
        double duration;
        int width;
        int height;
        int angle;
        String createTime;
        String modifyTime;
        boolean hasLocation;
        double longitude;
        double latitude;
        int channels;
        int format;
        int sampleRate;
    }

    /** The header of an MP4 file, or null when the file is missing or isn't an MP4. */
    static Mp4Header readMp4(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (IsoFile iso = new IsoFile(path)) {
            MovieHeaderBox mvhd = Path.getPath((Container) iso, "moov/mvhd");
            if (mvhd == null) {
                return null;
            }
            Mp4Header header = new Mp4Header();
            header.duration = (double) mvhd.getDuration() / mvhd.getTimescale();
            header.createTime = formatTime(mvhd.getCreationTime());
            header.modifyTime = formatTime(mvhd.getModificationTime());
            for (TrackBox track : Path.<TrackBox>getPaths((Container) iso, "moov/trak")) {
                String handler = track.getMediaBox().getHandlerBox().getHandlerType();
                if ("vide".equals(handler)) {
                    header.width = (int) track.getTrackHeaderBox().getWidth();
                    header.height = (int) track.getTrackHeaderBox().getHeight();
                    header.angle = angleOf(track.getTrackHeaderBox().getMatrix());
                } else if ("soun".equals(handler)) {
                    AudioSampleEntry audio = Path.getPath(track, "mdia/minf/stbl/stsd/mp4a");
                    if (audio != null) {
                        header.channels = channelsOf(audio) == 1 ? CHANNEL_MONO : CHANNEL_STEREO;
                        header.format = PCM_16BIT;
                        header.sampleRate = (int) audio.getSampleRate();
                    }
                }
            }
            LocationInformationBox loci = Path.getPath((Container) iso, "moov/udta/loci");
            if (loci != null) {
                header.hasLocation = true;
                header.longitude = loci.getLongitude();
                header.latitude = loci.getLatitude();
            }
            return header;
        } catch (Exception e) {
            return null;
        }
    }

    /** AAC keeps its channel count in the decoder config; the sample entry's may be a fixed 2. */
    private static int channelsOf(AudioSampleEntry audio) {
        ESDescriptorBox esds = Path.getPath(audio, "esds");
        if (esds != null && esds.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo() != null) {
            return esds.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo().getChannelConfiguration();
        }
        return audio.getChannelCount();
    }

    private static int angleOf(Matrix matrix) {
        if (Matrix.ROTATE_90.equals(matrix)) {
            return 90;
        } else if (Matrix.ROTATE_180.equals(matrix)) {
            return 180;
        } else if (Matrix.ROTATE_270.equals(matrix)) {
            return 270;
        }
        return 0;
    }

    private static String formatTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Hands an event to Java the way native code does: the class's postEventFromNative. */
    static void post(Class<?> target, Object weakThis, int what, int arg1, int arg2, Object obj) {
        ReflectionHelpers.callStaticMethod(target, "postEventFromNative",
                ClassParameter.from(Object.class, weakThis),
                ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1),
                ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, obj));
    }
}
