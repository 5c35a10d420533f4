/*
 * Methods a GL video view exposes for resizing, redrawing and rotation.
 */
package effect;

public interface GLLayerInterface {
	public abstract void resetVideoSize(int width, int height);
	public abstract void requestRender();
	public abstract void changeRotation(int angle);
}
