/*
 * Keeps a tree of display nodes as singly linked child lists, lays children out, tracks their
 * pixel bounds and paints them into an int pixel buffer. Positions, scales and origins are fixed
 * point with 15 fractional bits (32768 means 1), while bounds are whole pixels. updateTransform
 * walks the tree composing parent position and scale, and recomputes bounds only when a node's
 * cacheKey changes. When it does, the old and new areas are reported through propagateDirty, which
 * climbs toward the root. paint draws a node's sprite frame, flat fill or vertical gradient, then
 * recurses into children clipped to their bounds. A node with width 0 acts as a group: painting
 * and hit testing skip it and use only its children.
 */
package app.gfx;

public class Node extends Matrix
{

	/**
	 * Shared by every node: addStacked uses it as the child's x offset and as the margin added on
	 * both sides of the width.
	 */
	public static int spacing;
	public Model model;
	/**
	 * Fixed-point factor, 32768 by default; paint combines it with the parent's value for
	 * drawFrame, and cacheKey folds in its bits above 2047.
	 */
	public int alpha;
	public Node firstChild;
	public Node parent;
	public Node nextSibling;
	public int fillColor;
	public int gradient;
	/**
	 * Holds the last cacheKey result, so updateTransform refreshes bounds only when the key
	 * changes; markDirty increments it so the next comparison differs.
	 */
	public int lastHash;
	public int yaw;
	public int pitch;
	public int roll;
	public int code;
	public SpriteBank sprites;
	public int frameIndex;
	public Matrix matrix;
	public int scaleY;
	/**
	 * The scale updateBounds last used, after clamping to maxScaleFactor; paint passes it to
	 * drawFrame.
	 */
	public int scale;
	public int maxScaleFactor;
	/**
	 * Pixel bounds with exclusive right and bottom edges, as hitTest and paintChildren treat them.
	 */
	public int boundLeft;
	public int boundTop;
	public int boundRight;
	public int boundBottom;
	/**
	 * Unrounded fixed-point top-left from updateBounds, the draw position handed to drawFrame.
	 */
	public int originX;
	public int originY;
	/**
	 * Offset from the parent in fixed point; setTranslation converts from pixels,
	 * setTranslationRaw does not.
	 */
	public int translateX;
	public int translateY;
	public int zOrder;
	public int width;
	public int height;
	public int anchorX;
	public int anchorY;
	public int posX;
	public int posY;
	public int posZ;

	/**
	 * Keeps the list sorted by descending zOrder and silently ignores a child that already has a
	 * parent. With children at z 5, 3, 3, a new z 3 goes after both 3s, so equal z values keep
	 * insertion order and lower z values are painted later.
	 */
	public final void addChild(Node child)
	{
		if (child.parent != null)
		{
			return;
		}
		int order = child.zOrder;
		Node previous = null;
		Node current = firstChild;
		while (current != null && order <= current.zOrder)
		{
			previous = current;
			current = current.nextSibling;
		}
		child.nextSibling = current;
		if (previous == null)
		{
			firstChild = child;
		}
		else
		{
			previous.nextSibling = child;
		}
		child.parent = this;
	}

	/**
	 * The width is passed to the label's setCapacity before it is stacked below the existing
	 * content.
	 */
	public final TextLabel addCounter(String text, int width)
	{
		TextLabel label = new TextLabel(text);
		label.setCapacity(width);
		addStacked(label);
		return label;
	}

	/**
	 * Stacks the child under the current content and grows this node to fit. With spacing 4, a
	 * 50x10 child and this node at 40x20, width becomes 58, the child sits at (4, 20) and height
	 * becomes 30.
	 */
	public final void addStacked(Node child)
	{
		appendChild(child);
		int requiredWidth = child.getWidth() + (spacing << 1);
		if (requiredWidth > width)
		{
			width = requiredWidth;
		}
		child.setPosition(spacing, height);
		height += child.getHeight();
	}

	/**
	 * Centers within the current size without growing it: width 100 and child width 40 give x = 60
	 * >> 1 = 30.
	 */
	public final void addCentered(Node child)
	{
		appendChild(child);
		child.setPosition(width - child.getWidth() >> 1, height - child.getHeight() >> 1);
	}

	public final TextLabel addLine(String text)
	{
		TextLabel label = new TextLabel(text);
		addAlignedRight(label);
		return label;
	}

	public final TextLabel addInput(String text, int style)
	{
		TextLabel label = new TextLabel(text);
		label.setCapacity(style);
		addAlignedRight(label);
		return label;
	}

	/**
	 * After stacking, x is replaced by (width - w) << 14, which is half the free width in fixed
	 * point. Width 100 and child 40 give x 30 pixels; y from stacking is kept.
	 */
	public final void addAlignedRight(Node child)
	{
		addStacked(child);
		child.setOffset(width - (child.getWidth()) << 14, child.getTranslateY());
	}

	/**
	 * Walks to the last sibling on every call, so appending costs the list length. Unlike
	 * insertByZOrder, this does not check whether the child already has a parent.
	 */
	public final void appendChild(Node child)
	{
		Node later = firstChild;
		Node next;
		do
		{
			if (later == null)
			{
				break;
			}
			next = later.nextSibling;
			if (next == null)
			{
				break;
			}
			later = next;
		}
		while (true);
		if (later == null)
		{
			firstChild = child;
		}
		else
		{
			later.nextSibling = child;
		}
		child.parent = this;
	}

	/**
	 * Packs position, scale, size, frame, fill and the high bits of scaleX into one int that
	 * updateTransform compares with version.
	 */
	protected int cacheKey(int tx, int ty, int rotation)
	{
		return tx + (ty << 3) + rotation + width + (height << 10) + (frameIndex << 7) + fillColor + (alpha & 0xfffff800);
	}

	/**
	 * Any failure returns null instead of throwing: an unknown class, a class that cannot be
	 * constructed without arguments, or a class that is not a Node.
	 */
	public static final Node instantiate(String className)
	{
		try
		{
			Class clazz = null;
			clazz = Class.forName(className);
			if (clazz == null)
			{
				throw new Exception("null forName " + className);
			}
			return (Node) clazz.newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The height parameter is the buffer height and shadows the field, so the gradient step below
	 * reads this.height.
	 */
	protected void paint(int[] buffer, int stride, int height, int clipLeft, int clipTop, int clipRight, int clipBottom)
	{
		if (model != null)
		{
			// hand painting to the nearest sized ancestor without a proxy
			Node img;
			// The loop body is empty; it climbs until it finds an ancestor with nonzero width and
			// no proxy.
			for (img = parent; !(img.width != 0 && img.model == null); img = img.parent)
			{
			}
			img.notifyOwner(this, clipLeft, clipTop, clipRight, clipBottom);
		}
		else
		{
			// -1 is the no-sprite value the default constructor sets.
			if (frameIndex != -1)
			{
				int rotation = mulFixed(parent.alpha, alpha);
				sprites.drawFrame(frameIndex, buffer, stride, height, clipLeft, clipTop, clipRight, clipBottom, originX, originY, scale, zOrder >> 15, rotation);
			}
			else
			{
				if (fillColor != 0)
				{
					// blendRect keeps only the low 8 bits, so the sign extension from >> 24 has no
					// effect.
					int alpha = fillColor >> 24;
					blendRect(buffer, stride, height, clipLeft, clipTop, clipRight, clipBottom, fillColor, alpha);
				}
				else if (gradient != 0)
				{
					// The step per row in 15-bit fraction: height 16 gives 2048, so a row 8 below
					// boundTop passes 16384, half way between the two colors.
					int outlineDepth = 32768 / this.height;
					int alpha = (gradient >> 24) & 0xff;
					for (int lineY = clipTop; lineY < clipBottom; lineY++)
					{
						int color = lerpColor(fillColor, gradient, (lineY - boundTop) * outlineDepth);
						blendRow(buffer, stride, height, clipLeft, lineY, clipRight, color, alpha);
					}
				}
			}
		}
		// Children are painted after this node's own content, so they overwrite it.
		if (firstChild != null)
		{
			paintChildren(buffer, stride, height, clipLeft, clipTop, clipRight, clipBottom);
		}
	}

	protected final void paintChildren(int[] buffer, int stride, int height, int clipLeft, int clipTop, int clipRight, int clipBottom)
	{
		Node child;
		for (child = firstChild; child != null; child = child.nextSibling)
		{
			// Group node: it has no area of its own, so its children are painted with the
			// unchanged clip.
			if (child.width == 0)
			{
				child.paintChildren(buffer, stride, height, clipLeft, clipTop, clipRight, clipBottom);
			}
			else
			{
				int left = child.boundLeft;
				int top = child.boundTop;
				int right = child.boundRight;
				int bottom = child.boundBottom;
				if (left < clipLeft)
				{
					left = clipLeft;
				}
				if (top < clipTop)
				{
					top = clipTop;
				}
				if (right > clipRight)
				{
					right = clipRight;
				}
				if (bottom > clipBottom)
				{
					bottom = clipBottom;
				}
				// Children whose bounds miss the clip are skipped entirely.
				if (left < right && top < bottom)
				{
					if (child.model == null)
					{
						child.paint(buffer, stride, height, left, top, right, bottom);
					}
					else
					{
						// A proxied child forwards to an ancestor, so it receives the full clip
						// rather than the intersection.
						child.paint(buffer, stride, height, clipLeft, clipTop, clipRight, clipBottom);
					}
				}
			}
		}
	}

	/**
	 * Hook with no behavior here; paint calls it on the ancestor that receives a proxied node.
	 */
	void notifyOwner(Node source, int clipLeft, int clipTop, int clipRight, int clipBottom)
	{
	}

	/**
	 * Expects the clip rectangle to lie inside the buffer, with stride as the row length. The
	 * height argument is not read.
	 */
	final void blendRect(int[] buffer, int stride, int height, int clipLeft, int clipTop, int clipRight, int clipBottom, int color, int alpha)
	{
		alpha &= 255;
		if (alpha == 0)
		{
			return;
		}
		if (alpha == 255)
		{
			int row = clipTop * stride + clipLeft;
			int width = clipRight - clipLeft;
			for (int x = 0; x < width; x++)
			{
				buffer[row + x] = color;
			}
			// copy the filled first row into the remaining rows
			int target = row;
			// Each further row is a block copy of the first row, not a per-pixel loop.
			for (int y = clipTop + 1; y < clipBottom; y++)
			{
				target += stride;
				System.arraycopy(buffer, row, buffer, target, width);
			}
		}
		else if (alpha == 128)
		{
			// Halving and masking with 0x7f7f7f stops a low bit from spilling into the next
			// channel. The alpha byte is dropped, and each channel becomes the average: 200 and
			// 100 give 100 + 50 = 150.
			color = color >> 1 & 0x7f7f7f;
			int row = clipTop * stride + clipLeft;
			int width = clipRight - clipLeft;
			for (int y = clipTop; y < clipBottom; y++)
			{
				for (int x = 0; x < width; x++)
				{
					int p = buffer[row + x];
					buffer[row + x] = ((p >> 1) & 0x7f7f7f) + color;
				}
				row += stride;
			}
		}
		else
		{
			// Precomputes the source weighted by alpha per channel, with >> 8 standing in for /
			// 255. Alpha 64 on channel 200 gives 12800 = 0x3200, so 0x32 = 50. The destination is
			// then weighted by 255 - alpha.
			int red = ((alpha * (color >> 16 & 0xff)) & 0xff00) << 8 | (alpha * (color >> 8 & 0xff) & 0xff00) | (alpha * (color & 0xff) & 0xff00) >> 8;
			alpha = 255 - alpha;
			int row = clipTop * stride + clipLeft;
			int width = clipRight - clipLeft;
			for (int y = clipTop; y < clipBottom; y++)
			{
				for (int x = 0; x < width; x++)
				{
					int i = row + x;
					int p = buffer[i];
					buffer[i] = red + (((alpha * (p >> 16 & 0xff)) & 0xff00) << 8 | (alpha * (p >> 8 & 0xff) & 0xff00) | ((alpha * (p & 0xff)) & 0xff00) >> 8);
				}
				row += stride;
			}
		}
	}

	private final void blendRow(int[] buffer, int stride, int height, int clipLeft, int clipTop, int clipRight, int color, int alpha)
	{
		blendRect(buffer, stride, height, clipLeft, clipTop, clipRight, clipTop + 1, color, alpha);
	}

	/**
	 * Recurses through the subtree, dirtying each node's area and changing its version.
	 */
	private void markDirty()
	{
		invalidate();
		lastHash++;
		Node child = firstChild;
		while (child != null)
		{
			child.markDirty();
			child = child.nextSibling;
		}
	}

	public final int getHeight()
	{
		return height;
	}

	public final int getKey()
	{
		return code;
	}

	public final int getScale()
	{
		return scaleY;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getPivotX()
	{
		return posX;
	}

	public final int getPivotY()
	{
		return posY;
	}

	public final int getPivotZ()
	{
		return posZ;
	}

	public final int getTranslateX()
	{
		return translateX;
	}

	public final int getTranslateY()
	{
		return translateY;
	}

	public final boolean isAttached()
	{
		return parent != null;
	}

	public final void detach()
	{
		if (parent != null)
		{
			parent.removeChild(this);
		}
	}

	public final boolean contains(int x, int y)
	{
		return hitTest(x, y, 0);
	}

	/**
	 * margin widens the box on every side. A group is hit when any descendant is hit.
	 */
	public final boolean hitTest(int x, int y, int margin)
	{
		if (width != 0)
		{
			return boundLeft - margin <= x && x < boundRight + margin && boundTop - margin <= y && y < boundBottom + margin;
		}
		Node child = firstChild;
		while (child != null)
		{
			if (child.hitTest(x, y, margin))
			{
				return true;
			}
			child = child.nextSibling;
		}
		return false;
	}

	public void invalidate()
	{
		addDirtyRect(boundLeft, boundTop, boundRight, boundBottom);
	}

	/**
	 * Forwards the rectangle unchanged to the parent and drops it when its width is not positive.
	 * In this class, nothing happens at a node without a parent.
	 */
	void addDirtyRect(int dirtyLeft, int dirtyTop, int dirtyRight, int dirtyBottom)
	{
		if (parent != null && dirtyRight > dirtyLeft)
		{
			parent.addDirtyRect(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
		}
	}

	/**
	 * markDirty first dirties the old area and changes the version, so the child recomputes its
	 * bounds if it is added again. Zeroing left and right makes its later invalidations empty and
	 * its hit tests fail. A child that is not in this list is dirtied and zeroed but stays linked.
	 */
	public final void removeChild(Node child)
	{
		if (child == null || !child.isAttached())
		{
			return;
		}
		// put it off screen and dirty it
		child.markDirty();
		child.boundLeft = 0;
		child.boundRight = 0;
		// find the child
		Node prev = null;
		Node next;
		for (Node c = firstChild; c != null; c = c.nextSibling)
		{
			if (c == child)
			{
				// remove
				next = c.nextSibling;
				if (prev == null)
				{
					firstChild = next;
				}
				else
				{
					prev.nextSibling = next;
				}
				// Clearing parent is required before the child can be inserted again, because
				// insertByZOrder ignores any child that has a parent.
				child.parent = child.nextSibling = null;
				return;
			}
			prev = c;
		}
	}

	public final void clearChildren()
	{
		while (firstChild != null)
		{
			// Each call unlinks the current head, so the loop ends once the list is empty.
			removeChild(firstChild);
		}
	}

	public final void dispose()
	{
		while (true)
		{
			Node child;
			if ((child = firstChild) == null)
			{
				break;
			}
			// Detaches before recursing, so the whole subtree is taken apart depth-first.
			removeChild(child);
			child.dispose();
		}
	}

	/**
	 * Composes this node's fixed-point offset and scaleY with the parent's values, then passes the
	 * results down. keyRot is the accumulated scale.
	 */
	void updateTransform(int parentX, int parentY, int parentScale)
	{
		int keyX, keyY, keyRot;
		// 32768 is 1 in fixed point, so the multiplications are skipped.
		if (parentScale == 32768)
		{
			keyX = parentX + translateX;
			keyY = parentY + translateY;
			keyRot = scaleY;
		}
		else
		{
			keyX = parentX + mulFixed(translateX, parentScale);
			keyY = parentY + mulFixed(translateY, parentScale);
			keyRot = mulFixed(parentScale, scaleY);
		}
		if (width != 0)
		{
			int key = cacheKey(keyX, keyY, keyRot);
			if (key != lastHash)
			{
				lastHash = key;
				// Invalidating before and after updateBounds dirties both the area the node left
				// and the area it now covers.
				invalidate();
				updateBounds(keyX, keyY, keyRot);
				invalidate();
			}
		}
		Node child;
		for (child = firstChild; child != null; child = child.nextSibling)
		{
			// Children receive the composed values even when this node is a group with width 0.
			child.updateTransform(keyX, keyY, keyRot);
		}
	}

	/**
	 * Converts a fixed-point origin, shifted by the scaled anchor, into pixel bounds. Adding 32767
	 * before >> 15 rounds up: x = 3 * 32768 + 1 gives boundLeft 4.
	 */
	public final void updateBounds(int x, int y, int scale)
	{
		if (scale > maxScaleFactor)
		{
			scale = maxScaleFactor;
		}
		int scaledWidth = scale * width;
		int scaledHeight = scale * height;
		this.scale = scale;
		int offsetX = scale * anchorX;
		int offsetY = scale * anchorY;
		int left = x - offsetX;
		int top = y - offsetY;
		originX = left;
		originY = top;
		// round up to whole pixels
		left += 32767;
		top += 32767;
		boundLeft = left >> 15;
		boundTop = top >> 15;
		boundRight = left + scaledWidth >> 15;
		boundBottom = top + scaledHeight >> 15;
	}

	public final void setAlpha(int alpha)
	{
		this.alpha = alpha;
	}

	public final void setColor(int fillColor)
	{
		this.fillColor = fillColor;
	}

	/**
	 * Returns false and skips invalidation when nothing changes. Otherwise it dirties the old and
	 * new areas and derives width and height in pixels.
	 */
	public final boolean setBounds(int boundLeft, int boundTop, int boundRight, int boundBottom)
	{
		if (boundLeft == this.boundLeft && boundTop == this.boundTop && boundRight == this.boundRight && boundBottom == this.boundBottom)
		{
			return false;
		}
		invalidate();
		this.boundLeft = boundLeft;
		this.boundTop = boundTop;
		this.boundRight = boundRight;
		this.boundBottom = boundBottom;
		width = boundRight - boundLeft;
		height = boundBottom - boundTop;
		invalidate();
		return true;
	}

	public final void setStyle(int alpha)
	{
		this.code = alpha;
	}

	public final void setFrame(int frameIndex)
	{
		setSprite(sprites, frameIndex);
	}

	/**
	 * Copies the frame's size and anchor. With a null sheet, the previous size and anchor remain.
	 */
	public final void setSprite(SpriteBank sheet, int frameIndex)
	{
		if (sheet == this.sprites && frameIndex == this.frameIndex)
		{
			return;
		}
		this.sprites = sheet;
		this.frameIndex = frameIndex;
		if (sheet != null)
		{
			Blitter frame = this.sprites.getFrame(frameIndex);
			width = frame.stride;
			height = frame.height;
			anchorX = frame.anchorX;
			anchorY = frame.anchorY;
		}
	}

	public final void setScale(int scaleY)
	{
		this.scaleY = scaleY;
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public final void moveTo(int pivotX, int pivotY, int pivotZ)
	{
		this.posX = pivotX;
		this.posY = pivotY;
		this.posZ = pivotZ;
	}

	/**
	 * Converts pixels to 15-bit fixed point: 3 becomes 98304.
	 */
	public final void setPosition(int translateX, int translateY)
	{
		this.translateX = translateX << 15;
		this.translateY = translateY << 15;
	}

	public final void setOffset(int translateX, int translateY)
	{
		this.translateX = translateX;
		this.translateY = translateY;
	}

	public final void setLayer(int zOrder)
	{
		this.zOrder = zOrder;
	}

	/**
	 * Bubbles up to the root; the base class does nothing with it there.
	 */
	public void playSound(String command)
	{
		if (parent != null)
		{
			parent.playSound(command);
		}
	}

	public void playSoundThrottled(String target, int action)
	{
		if (parent != null)
		{
			parent.playSoundThrottled(target, action);
		}
	}

	public Node()
	{
		setIdentity();
		alpha = 32768;
		// -1 means no sprite, so paint falls back to fill or gradient.
		frameIndex = -1;
		scaleY = 32768;
		maxScaleFactor = 0x7fffffff;
	}

	/**
	 * parent must not be null. The node is inserted by zOrder, which is still 0 here.
	 */
	public Node(Node parent, SpriteBank sheet, int frameIndex, int x, int y)
	{
		setIdentity();
		alpha = 32768;
		scaleY = 32768;
		maxScaleFactor = 0x7fffffff;
		setSprite(sheet, frameIndex);
		setPosition(x, y);
		parent.addChild(this);
	}

}
