/*
 * Drawable object with position, depth and height, implemented by map units.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable {
    int getDepth();
    int getX();
    int getY();
    void draw(Graphics graphics);
	int getHeight();
}
