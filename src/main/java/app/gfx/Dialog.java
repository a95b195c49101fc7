/*
 * Keeps child nodes as a menu with one selected entry in current, and shows the selection through
 * alpha. The selected entry's visible node gets 32768 and the others fall back to timeout. When
 * mode is zero, entries stack in a list and keys 3 and 4 step between them. Otherwise mode is the
 * tile size: drawWithShadow builds the tiles, layoutNodes places them, and the highlight fades
 * after 200 ms. handleInput hit-tests pointer selects, moves the selection and returns the chosen
 * node's code.
 */
package app.gfx;

public class Dialog extends Node {

	static int defaultStyle;
	public static SpriteBank archive;
	public static boolean prefixEnabled;
	public Node current;
	/**
	 * Zero selects list behaviour; any other value is also the side length of each square tile.
	 */
	public int mode;
	long selectedTime;
	/**
	 * Alpha for unselected nodes; starts at 16384, half the 32768 highlight.
	 */
	public int timeout;

	public final TextLabel addText(String s) {
		// The first character is always the style; with prefixEnabled, a space in second place
		// marks two characters to strip, so "b Start" becomes "Start" with style 'b'; otherwise
		// the whole string stays as text.
		char style = s.charAt(0);
		if (prefixEnabled && s.charAt(1) == ' ') {
			s = s.substring(2);
		}
		return createText(s, style);
	}

	public final TextLabel createText(String text, int style) {
		TextLabel node = new TextLabel();
		node.setText(text);
		node.setStyle(style);
		// Height rises by 2 before and after attach, adding 4 per label beyond what attach
		// changes.
		height += 2;
		attach(node);
		height += 2;
		return node;
	}

	public final TextLabel addTextAt(String t, int pos) {
		TextLabel node = addText(t);
		node.setFrame(pos);
		return node;
	}

	public final void attach(Node node) {
		// Only the first attached node becomes current; later ones start dimmed at 16384.
		if (current == null) {
			current = node;
		} else {
			node.setAlpha(16384);
		}
		addStacked(node);
	}

	public final void drawWithShadow(int style, int frame) {
		int width = mode;
		int height = width;
		Node container = new Node();
		container.fillColor = fillColor;
		container.setStyle(style);
		container.setSize(width, height);
		addChild(container);
		Node text = new Node();
		text.setStyle(style);
		text.setSprite(archive, frame);
		// Centres the sprite: with mode 48 and a sprite 32 wide, x is (48 - 32) >> 1 = 8.
		text.setPosition(width - text.width >> 1, height - text.height >> 1);
		text.setAlpha(timeout);
		container.appendChild(text);
	}

	/**
	 * Returns the selected entry to the unselected alpha; call before moving current.
	 */
	private final void refreshCurrent() {
		Node node = getCurrentNode();
		if (node != null)
			node.setAlpha(timeout);
	}

	public final void expireHighlight(int x, int y) {
		if (mode != 0 && current != null) {
			Node node = current;
			if (node.firstChild != null)
				node = node.firstChild;
			// Dims only a node still above timeout, once more than 200 ms have passed since
			// activate; a negative gap also dims it.
			if (node.alpha > timeout) {
				long t = System.currentTimeMillis() - selectedTime;
				if (t > 200L || t < 0L)
					node.alpha = timeout;
			}
		}
	}

	/**
	 * Goes down one level to the last child of current, or current itself if it has no children.
	 */
	public final Node getCurrentNode() {
		Node node = current;
		if (node == null)
			return null;
		if (node.firstChild != null)
			for (node = node.firstChild; node.nextSibling != null; node = node.nextSibling)
				;
		return node;
	}

	public final TextLabel getCurrentText() {
		Node node = getCurrentNode();
		if (node == null) {
			return null;
		} else if (node.frameIndex == -1) {
			return (TextLabel) node;
		} else {
			return null;
		}
	}

	public final char handleInput(char key, int selectX, int selectY) {
		expireHighlight(selectX, selectY);

		// Key 5 with a non-zero point is a pointer select; with both coordinates zero it acts as a
		// plain confirm key.
		if (key == '\5' && (selectX != 0 || selectY != 0)) {
			if (mode != 0) {
				for (Node node = firstChild; node != null; node = node.nextSibling)
					if (selectX >= node.boundLeft && selectX <= node.boundRight && selectY >= node.boundTop && selectY <= node.boundBottom) {
						refreshCurrent();
						current = node;
						activate();
						return (char) node.code;
					}
			} else if (selectX >= boundLeft && selectX < boundRight && selectY >= boundTop && selectY < boundBottom) {
				// List mode first requires the point inside the dialog, with right and bottom
				// edges exclusive, then matches on the row band alone.
				for (Node node = firstChild; node != null; node = node.nextSibling) {
					if (selectY >= node.boundTop && selectY < node.boundBottom) {
						refreshCurrent();
						current = node;
						activate();
						return (char) node.code;
					}
				}
			}

			// A select that hits nothing becomes 0, so the checks below skip it and 0 is returned.
			key = 0;
		}
		if (mode == 0) {
			// Key 3 steps back; when current is the first child the walk finds no match, so prev
			// ends on the last child and the selection wraps.
			if (key == '\3') {
				refreshCurrent();
				Node prev = firstChild;
				Node next = prev.nextSibling;

				while (next != current && next != null) {
					prev = next;
					next = next.nextSibling;
				}

				current = prev;
				activate();
				return '\0';
			}
			// Key 4 steps forward, wrapping from the last child to the first.
			if (key == '\4') {
				refreshCurrent();
				current = current.nextSibling;
				if (current == null)
					current = firstChild;
				activate();
				return '\0';
			}
			if (key == '\5' || key == '\n') {
				return (char) current.code;
			}

			// Keys 1 and 2 confirm only when the selected text label contains a colon; otherwise
			// they fall through.
			if (key == '\1' || key == '\2') {
				TextLabel textNode = getCurrentText();
				if (textNode != null) {
					String s = textNode.text;

					if (s.indexOf(':') != -1) {
						return (char) current.code;
					}
				}
			}
		}

		// Any other non-zero key selects the first child with that code; an unmatched key is
		// returned unchanged.
		if (key != 0) {
			for (Node node = firstChild; node != null; node = node.nextSibling) {
				if (node.code == key) {
					refreshCurrent();
					current = node;
					activate();
					return key;
				}
			}
		}

		return key;
	}

	/**
	 * Places up to two pairs of tiles on the left and right edges, then the rest in one row below.
	 * With width 320, height 240 and mode 48, rowHeight is 80, colWidth 96, halfW 32 and height
	 * 216. The pairs sit at x -8 and 280 on y 16 and 96, and the remaining tiles at y 176,
	 * starting at x -8 and stepping by 96.
	 */
	public final void layoutNodes(int width, int height) {

		int nodeSize = mode;

		if (nodeSize == 0)
			return;

		int rows = 3;
		int margin = 32;
		int rowHeight = height / rows;
		int colWidth = margin + (width - (margin << 2)) / 3;
		int halfW = (colWidth - margin) >> 1;

		if (rowHeight > colWidth)
			rowHeight = colWidth;

		int halfH = (rowHeight - margin) >> 1;

		int x = -halfW, y2 = 0;

		this.width = 0;
		this.height = rows * rowHeight - halfH;

		int padX = (colWidth - nodeSize) >> 1,
			padY = (rowHeight - nodeSize) >> 1;

		Node node = firstChild;

		// pairs of nodes on the left and right edge, the rest in a row below
		for (; node != null && node.nextSibling != null && rows > 1; rows--) {
			node.setPosition(x + padX, y2 + padY);
			Node next = node.nextSibling;
			next.setPosition((width + halfW) - colWidth + padX, y2 + padY);
			node = next.nextSibling;
			y2 += rowHeight;
		}

		while (node != null) {
			node.setPosition(x + padX, y2 + padY);
			node = node.nextSibling;
			x += colWidth;
		}
	}

	/**
	 * Defaults the selection to the first child, highlights its visible node and stamps the time
	 * for expireHighlight.
	 */
	public final void activate() {

		if (current == null)
			current = firstChild;

		Node node = getCurrentNode();

		if (node == null)
			return;

		node.setAlpha(32768);
		selectedTime = System.currentTimeMillis();
	}

	/**
	 * Each matching child becomes current in turn, so with duplicate codes the last one wins.
	 */
	public final void selectByValue(int newValue) {
		for (Node n = firstChild; n != null; n = n.nextSibling)
			if (n.code == newValue && n != current) {
				if (current != null)
					refreshCurrent();
				current = n;
				activate();
			}

	}

	/**
	 * If current is null or not a child, the result equals the child count.
	 */
	public final int indexOfCurrent() {
		int index = 0;
		for (Node n = firstChild; n != null && n != current; n = n.nextSibling)
			index++;

		return index;
	}

	public static final void setDefaultStyle(int defaultStyle) {
		Dialog.defaultStyle = defaultStyle;
	}

	/**
	 * Works only in tile mode, where every child must have a first child, as the containers from
	 * drawWithShadow do.
	 */
	public final void setTimeout(int t) {
		if (mode == 0)
			return;
		timeout = t;
		for (Node n = firstChild; n != null; n = n.nextSibling)
			n.firstChild.alpha = t;

	}

	public Dialog() {
		fillColor = defaultStyle;
		timeout = 16384;
		zOrder = -1000;
	}
}
