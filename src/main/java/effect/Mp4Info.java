/*
 * Loads the native fileinfo library and passes an existing file path to a native routine; the Java
 * code never assigns the public fields.
 */
package effect;

import java.io.File;

public class Mp4Info {
	public float width;
	public float height;
	public double totaltime;
	public String modificationtime;
	public String createtime;
	public double longitude;
	public double latitude;
	public int  angle;
	static String TAG = "TAG_MP4INFO";
	
	
	static {
		System.loadLibrary("fileinfo");
	}
	
	public Mp4Info(String filepath){
		Analyseing(filepath);
	}
	
	public void Analyseing(String filepath){
		
		// A null or missing path returns early, and the fields keep their defaults.
		if(filepath == null){
			return;
		}
		File f = new File(filepath);
		if(!f.exists()){
			return;
		}
		
		native_Aanalyseing(filepath);
	}
	
	
	
	private native int native_Aanalyseing(String filepath);
}
