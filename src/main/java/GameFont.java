import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game text in one colour. It draws with the device's own lcdui Font, because the bitmap font's
 * art is not in the project.
 */
public final class GameFont {
	public boolean               		centered;
	private Font                 		face;
	private int                  		color;

	public GameFont(Font _face, int _color) {
		face = _face;
		color = _color;
	}

	/**
	 * y is the top of the text. While centered is set, the text is centred on x.
	 */
	public final void drawString(String text, int x, int y, Graphics graphics) {
		// Graphics keeps the last font and colour set, so both are set on every call.
		graphics.setFont(face);
		graphics.setColor(color);
		graphics.drawString(text, x, y, centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
	}
}
