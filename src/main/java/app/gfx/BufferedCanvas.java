package app.gfx;

public class BufferedCanvas extends Node {
    public ResourceSource target;
    public int originX, originY;
    int[] markBits;
    char[] keyBuffer;
    int keyReadPos;
    int keyWritePos;
    public int tileStride;
    public int tileOffset;
    public boolean overflowed;
    public boolean busy;
    public int[] pixels;
    public static boolean padSmallRects;
    public boolean muted;
    int lastSoundTime;
    public boolean disposed;
    int lastFrameTime;
    public int frameTime;
    public int[] dirtyRects;
    public int dirtyCount;

    protected void paint(int[] dest, int destStride, int destHeight, int left, int top, int right, int bottom) {
        int srcRowStride = getWidth();
        int dstOffset = top * destStride + left;
        int srcOffset = (top - boundTop) * srcRowStride + (left - boundLeft);
        int n = right - left;
        for (int row = top; row < bottom; row++) {
            System.arraycopy(pixels, srcOffset, dest, dstOffset, n);
            srcOffset += srcRowStride;
            dstOffset += destStride;
        }
    }

    public BufferedCanvas() {
        markBits = new int[2];
        keyBuffer = new char[10];
        dirtyRects = new int[128];
    }

    public final void fadeOut(int duration) {
        int[] resTable = pixels;
        if (resTable == null) {
            return;
        }
        int outerCount = 18;
        int stepsPerPass = duration / outerCount;
        int remaining = duration;
        for (int pass = 0; pass < outerCount && remaining >= 0; pass++, remaining -= frameTime) {
            int pixelCount = width * height;
            // darken every channel by one eighth per pass
            while (pixelCount-- > 0) {
                int existing = resTable[pixelCount];
                existing -= existing >> 3 & 0x1f1f1f;
                resTable[pixelCount] = existing;
            }
            target.repaintArea(0, 0, width, height);
            syncFrame(stepsPerPass);
        }
    }

    public final void setTarget(ResourceSource inner) {
        target = inner;
        lastFrameTime = inner.getVersion();
    }

    public final boolean isActive() {
        return !disposed;
    }

    public final void enqueueChar(char c) {
        int next = keyWritePos + 1;
        if (next == 10) {
            next = 0;
        }
        if (next != keyReadPos) {
            keyBuffer[keyWritePos] = c;
            keyWritePos = next;
        }
    }

    public final boolean isMarked(char c) {
        if (c > '9') {
            return false;
        }
        return (markBits[c >> 5] & 1 << (c & 0x1f)) != 0;
    }

    public final void markChar(char c) {
        if (c <= '9') {
            int bucket = c >> 5;
            int mask = 1 << (c & 0x1f);
            if ((markBits[bucket] & mask) != 0) {
                return;
            }
            markBits[bucket] |= mask;
        }
        enqueueChar(c);
    }

    public final char pollChar() {
        int readPos = keyReadPos;
        if (readPos == keyWritePos) {
            return '\u0000';
        }
        char result = keyBuffer[readPos];
        readPos++;
        if (readPos == 10) {
            readPos = 0;
        }
        keyReadPos = readPos;
        return result;
    }

    public final void unmarkChar(char c) {
        if (c <= '9') {
            int bucket = c >> 5;
            int mask = 1 << (c & 0x1f);
            markBits[bucket] &= ~mask;
        }
    }

    public final void invalidateAll() {
        addDirtyRect(boundLeft, boundTop, boundRight, boundBottom);
    }

    public final void addDirtyRect(int left, int top, int right, int bottom) {
        int spare = 0;
        if (parent != null) {
            parent.addDirtyRect(left, top, right, bottom);
            return;
        }
        if (padSmallRects) {
            if (right - left < 8) {
                right = left + 8;
            }
            if (bottom - top < 8) {
                bottom = top + 8;
            }
        }
        if ((left & 1) != 0) {
            left--;
        }
        if ((right & 1) != 0) {
            right++;
        }
        if (left < boundLeft) {
            left = boundLeft;
        }
        if (right > boundRight) {
            right = boundRight;
        }
        if (top < boundTop) {
            top = boundTop;
        }
        if (bottom > boundBottom) {
            bottom = boundBottom;
        }
        if (left >= right || top >= bottom) {
            overflowed = true;
            return;
        }
        int[] resTable = dirtyRects;
        int rectEnd = dirtyCount;
        // merge with any stored rect that is close enough, then rescan from the start
        for (int index = 0; index < rectEnd; ) {
            int clipLeft = resTable[index++];
            int clipTop = resTable[index++];
            int clipRight = resTable[index++];
            int clipBottom = resTable[index++];
            int rectLeft = clipLeft;
            int rectTop = clipTop;
            int rectRight = clipRight;
            int rectBottom = clipBottom;
            if (clipLeft < left) {
                clipLeft = left;
            }
            if (clipTop < top) {
                clipTop = top;
            }
            if (clipRight > right) {
                clipRight = right;
            }
            if (clipBottom > bottom) {
                clipBottom = bottom;
            }
            if (clipLeft - clipRight <= 16 && clipTop - clipBottom <= 16) {
                if (left >= rectLeft && right <= rectRight && top >= rectTop && bottom <= rectBottom) {
                    dirtyCount = rectEnd;
                    return;
                }
                if (left > rectLeft) {
                    left = rectLeft;
                }
                if (top > rectTop) {
                    top = rectTop;
                }
                if (right < rectRight) {
                    right = rectRight;
                }
                if (bottom < rectBottom) {
                    bottom = rectBottom;
                }
                if (index < rectEnd) {
                    System.arraycopy(resTable, index, resTable, index - 4, rectEnd - index);
                }
                rectEnd -= 4;
                index = 0;
            }
        }

        if (rectEnd <= resTable.length - 4) {
            resTable[rectEnd++] = left;
            resTable[rectEnd++] = top;
            resTable[rectEnd++] = right;
            resTable[rectEnd++] = bottom;
        }
        dirtyCount = rectEnd;
    }

    public final void flush() {
        if (!isActive()) {
            return;
        }
        updateTransform(0, 0, 32768);
        int i = 0;
        int[] resTable = dirtyRects;
        int count = dirtyCount;
        for (int index = 0; index < count; ) {
            int x1 = resTable[index++];
            int y1 = resTable[index++];
            int x2 = resTable[index++];
            int y2 = resTable[index++];
            if (x1 < x2 && y1 < y2) {
                int rowStride = 0;
                super.paint(pixels, width, height, x1, y1, x2, y2);
                if (target != null || parent == null) {
                    continue;
                }
                parent.addDirtyRect(boundLeft + x1, boundTop + y1, boundLeft + x2, boundTop + y2);
            }
        }

        if (target != null && count != 0) {
            target.flush();
        }
        dirtyCount = i;
    }

    public final void present() {
        flush();
        syncFrame(64);
    }

    public void onUpdate() {
    }

    public void resize(int newW, int newH) {
        if (newW != width || newH != height) {
            if (pixels != null) {
                trackInts(pixels);
                pixels = null;
            }
            pixels = allocInts(newW * newH);
            width = newW;
            height = newH;
            boundLeft = 0;
            boundTop = 0;
            boundRight = newW;
            boundBottom = newH;
            dirtyCount = 0;
            addDirtyRect(0, 0, newW, newH);
        }
    }

    public final void playSound(String tag) {
        if (!muted && isActive()) {
            target.playClip(tag, false);
            lastSoundTime = target.getVersion();
        }
    }

    public final void playSoundThrottled(String tag, int ms) {
        if (!muted && isActive()) {
            int now = target.getVersion();
            int elapsed = now - lastSoundTime;
            if (elapsed < 0 || elapsed >= ms) {
                target.playClip(tag, true);
                lastSoundTime = now;
            }
        }
    }

    public final boolean isVisible(Node other) {
        int otherMinX = other.boundLeft;
        int otherMaxX = other.boundRight;
        if (otherMinX < otherMaxX && otherMaxX > 0 && otherMinX < width &&
                other.boundBottom > 0 && other.boundTop < height) {
            return true;
        }
        if (other.parent != null) {
            return isVisible(other.parent);
        }
        return false;
    }

    public final void syncFrame(int stepMs) {
        if (!isActive()) {
            return;
        }
        while (busy) {
            target.sleep(100);
        }
        int nextDeadline = lastFrameTime + stepMs;
        int nowTs = target.getVersion();
        int delay = nextDeadline - nowTs;
        if (delay > 0) {
            target.sleep(delay);
            nowTs = nextDeadline;
        }
        frameTime = nowTs - lastFrameTime;
        lastFrameTime = nowTs;
    }

    public final void redrawAll() {
        updateTransform(0, 0, 32768);
        if (dirtyCount == 0) {
            return;
        }
        int passes = 0;
        for (; passes < width && isActive() && !busy; passes += 40) {
            copyBand(passes, 0, passes + 40, height);
        }
        if (isActive() && !busy) {
            dirtyCount = 0;
        }
    }

    final void copyBand(int x1, int y1, int x2, int y2) {
        if (x2 > width) {
            x2 = width;
        }
        if (y2 > height) {
            y2 = height;
        }
        super.paint(pixels, width, height, x1, y1, x2, y2);
        target.repaintArea(x1, y1, x2, y2);
        syncFrame(10);
    }

    public final void redrawRows() {
        updateTransform(0, 0, 32768);
        if (dirtyCount == 0) {
            return;
        }
        int i = 0;
        for (; i < height && isActive() && !busy; i += 40) {
            copyBand(0, i, width, i + 40);
        }
        if (isActive() && !busy) {
            dirtyCount = 0;
        }
    }
}
