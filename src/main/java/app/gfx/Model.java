/*
 * Loads a binary model pack from a resource stream into a singly linked list of models headed by a
 * static field, plus a static table of markers that faces index by their weight byte. A shared
 * static byte buffer, with a read position and a fill length, feeds big-endian shorts, ints,
 * length-prefixed strings and short arrays. initReader must run before any read; load calls it,
 * then drops the buffer and string builder when done. computeNormals turns each face's cross
 * product into averaged per-slot normals, and applyTracks attaches sprite pixels to marker
 * textures by name.
 */
package app.gfx;

import java.io.IOException;
import java.io.InputStream;

public class Model extends FixedMath {
    short[] vertX;
    short[] vertY;
    short[] vertZ;
    boolean disableSmoothing;
    byte[] weights;
    short[] boneMap;
    public boolean dirty;
    short[] boneA;
    short[] boneB;
    short[] boneC;
    short[] keyX;
    short[] keyY;
    public int boxMinX;
    public int boxMinY;
    public int boxMaxX;
    public int boxMaxY;
    /**
     * Newest loaded model; load pushes each model at the front, so findModel walks from the last
     * model in the file to the first.
     */
    public static Model head;
    static InputStream stream;
    /**
     * Index of the next unread byte in buffer; bufLen is the count of valid bytes from the last
     * stream read, negative once the stream has ended.
     */
    static int bufPos;
    static int bufLen;
    static byte[] buffer;
    int cachedLightX;
    int cachedLightY;
    int cachedLightZ;
    /**
     * Face indices at or above this value are looked up in boneMap at index minus base; allocBones
     * sets it to the bone count minus eight.
     */
    int boneMapBase;
    /**
     * Per-slot normals sized base plus boneMap length; a slot touched by no face keeps the default
     * (0, 32767, 0).
     */
    short[] smoothX;
    short[] smoothY;
    short[] smoothZ;
    short[] smoothW;
    public String name;
    public Model next;
    /**
     * Sized one larger than modelCount, so the last slot stays null.
     */
    static Marker[] markers;
    static int modelCount;
    static StringBuffer stringBuffer;
    public boolean ready;

    /**
     * vertX, vertY and vertZ hold the three corner indices of each face, and weights holds one
     * marker index byte per face.
     */
    private final void allocVertices(int count) {
        vertX = allocShorts(count);
        vertY = allocShorts(count);
        vertZ = allocShorts(count);
        weights = allocBytes(count);
    }

    /**
     * boneA, boneB and boneC hold the point coordinates that computeNormals reads through face
     * indices.
     */
    private final void allocBones(int n) {
        boneMapBase = n - 8;
        keyX = allocShorts(n);
        keyY = allocShorts(n);
        boneA = allocShorts(n);
        boneB = allocShorts(n);
        boneC = allocShorts(n);
    }

    /**
     * Nulls each marker's anchor as well as its slot, so a Marker still referenced elsewhere also
     * loses its texture.
     */
    public static final void clearAll() {
        head = null;
        for (int slot = 0; slot < modelCount; slot++) {
            Marker marker = markers[slot];
            if (marker != null) {
                marker.anchor = null;
                markers[slot] = null;
            }
        }
        markers = null;
        modelCount = 0;
    }

    /**
     * Resetting bufPos and bufLen to zero makes the first readByte refill the buffer from the new
     * stream.
     */
    public static final void initReader() {
        clearAll();
        if (FixedMath.tempInts == null) {
            FixedMath.initTempInts();
        }
        if (FixedMath.sineTable == null) {
            FixedMath.initSineTable();
        }
        if (stringBuffer == null) {
            stringBuffer = new StringBuffer();
        }
        if (buffer == null) {
            buffer = new byte[512];
        }
        bufPos = 0;
        bufLen = 0;
    }

    public static final Model findModel(String name) {
        Model cur = head;
        while (cur != null) {
            if (cur.name.equals(name)) {
                return cur;
            }
            cur = cur.next;
        }
        return null;
    }

    /**
     * Requires loaded markers and at least one face, because weights[0] is used as an index into
     * markers.
     */
    final void computeNormals() {
        short[] localMap = boneMap;
        if (localMap == null) {
            // An empty map keeps totalAlloc equal to base when no map was read.
            localMap = new short[0];
            boneMap = localMap;
        }
        short[] resTable = vertX;
        short[] srcY = vertY;
        short[] srcZ = vertZ;
        byte[] weightsTable = weights;
        int base = boneMapBase;
        int totalAlloc = base + boneMap.length;
        short[] outX = new short[totalAlloc];
        smoothX = outX;
        short[] outY = new short[totalAlloc];
        smoothY = outY;
        short[] outZ = new short[totalAlloc];
        smoothZ = outZ;
        short[] outW = new short[totalAlloc];
        smoothW = outW;
        byte firstWeight = weightsTable[0];
        // When the first face's marker is visible or smoothing is disabled, every slot gets the
        // default normal and no face is processed.
        if (markers[firstWeight].visible || disableSmoothing) {
            int m = totalAlloc;
            do {
                --m;
                if (m >= 0) {
                    outY[m] = 32767;
                } else {
                    return;
                }
            } while (true);
        }
        byte[] vertexCounts = new byte[totalAlloc];
        int[] sumX = new int[totalAlloc];
        int[] sumY = new int[totalAlloc];
        int[] sumZ = new int[totalAlloc];
        short[] jointX = boneA;
        short[] jointY = boneB;
        short[] jointZ = boneC;
        Vec3 v1 = new Vec3();
        Vec3 v2 = new Vec3();
        // Walks faces from last to first, building a face normal from three corner points relative
        // to the middle one.
        int vertCount = resTable.length;
        while (--vertCount >= 0) {
            short remapV0 = resTable[vertCount];
            short mapped0 = remapV0;
            // Remaps a high index to a coordinate index; with 20 bones base is 12, so index 14
            // reads boneMap[2].
            if (remapV0 >= base) {
                mapped0 = localMap[remapV0 - base];
            }
            short remapV1 = srcY[vertCount];
            short mapped1 = remapV1;
            if (remapV1 >= base) {
                mapped1 = localMap[remapV1 - base];
            }
            short remapV2 = srcZ[vertCount];
            short mapped2 = remapV2;
            if (remapV2 >= base) {
                mapped2 = localMap[remapV2 - base];
            }
            short baseX = jointX[mapped1];
            short baseY = jointY[mapped1];
            short baseZ = jointZ[mapped1];
            v1.setComponents(jointX[mapped0] - baseX, jointY[mapped0] - baseY, jointZ[mapped0] - baseZ);
            v2.setComponents(jointX[mapped2] - baseX, jointY[mapped2] - baseY, jointZ[mapped2] - baseZ);
            v1.shiftLeft(15);
            v2.shiftLeft(15);
            v2.setCross(v1, v2);
            int normX = v2.x;
            int normY = v2.y;
            int normZ = v2.z;
            // accumulate face normal on the unmapped vertex slots
            vertexCounts[remapV0]++;
            sumX[remapV0] += normX;
            sumY[remapV0] += normY;
            sumZ[remapV0] += normZ;
            vertexCounts[remapV1]++;
            sumX[remapV1] += normX;
            sumY[remapV1] += normY;
            sumZ[remapV1] += normZ;
            vertexCounts[remapV2]++;
            sumX[remapV2] += normX;
            sumY[remapV2] += normY;
            sumZ[remapV2] += normZ;
        }
        // Turns each slot's summed normal into a unit vector stored as shorts.
        int k = totalAlloc;
        while (--k >= 0) {
            byte count = vertexCounts[k];
            if (count != 0) {
                v2.setComponents(sumX[k], sumY[k], sumZ[k]);
                // Divides the sum by the face count first, so a slot shared by three faces gets
                // their mean before normalize.
                if (count > 1) {
                    v2.x /= count;
                    v2.y /= count;
                    v2.z /= count;
                }
                v2.normalize();
                // Clamps to the short range before the cast, so 32768 becomes 32767 instead of
                // wrapping to -32768.
                if (v2.x >= 32768) {
                    v2.x = 32767;
                } else if (v2.x < -32768) {
                    v2.x = -32768;
                }
                if (v2.y >= 32768) {
                    v2.y = 32767;
                } else if (v2.y < -32768) {
                    v2.y = -32768;
                }
                if (v2.z >= 32768) {
                    v2.z = 32767;
                } else if (v2.z < -32768) {
                    v2.z = -32768;
                }
                outX[k] = (short) v2.x;
                outY[k] = (short) v2.y;
                outZ[k] = (short) v2.z;
                continue;
            }
            // X and Z of an untouched slot stay zero from array creation.
            outY[k] = 32767;
        }
    }

    /**
     * Opens "/" + resourceName + ".bin", so "ship" opens "/ship.bin"; a missing stream prints an
     * error and leaves head and markers empty.
     */
    public static final void load(ResourceSource resources, String resourceName, SpriteBank spriteBank) {
        initReader();
        try {
            StringBuffer sb = new StringBuffer();
            sb.append('/');
            sb.append(resourceName);
            sb.append(".bin");
            stream = resources.openStream(sb.toString());
            if (stream == null) {
                System.out.println("V3dModel open error");
                return;
            }
            // modelCount holds the marker count, read from a single byte, so at most 255.
            modelCount = readByte();
            markers = new Marker[modelCount + 1];
            for (int i = 0; i < modelCount; i++) {
                Marker pending = new Marker();
                markers[i] = pending;
                pending.label = readString();
                String spriteName = readString();
                // A zero-length sprite name marks an index-only marker; otherwise it gets a
                // texture with a visibility byte (1 means visible) and a mip count.
                if (spriteName == null) {
                    pending.index = readInt();
                } else {
                    pending.anchor = new TextureData();
                    pending.anchor.name = spriteName;
                    pending.visible = readByte() == 1;
                    pending.anchor.mipCount = readByte();
                }
            }
            // Reads models until a zero-length name, which readString returns as null.
            while (true) {
                String modelName = readString();
                if (modelName == null) {
                    break;
                }
                Model model = new Model();
                model.next = head;
                head = model;
                model.name = modelName;
                model.boxMinX = readInt();
                model.boxMinY = readInt();
                model.boxMaxX = readInt();
                model.boxMaxY = readInt();
                // Per-model order after the box: bone count and five bone arrays, map length and
                // map, face count, three index arrays and weight bytes.
                int boneCount = readUnsignedShort();
                model.allocBones(boneCount);
                readShorts(model.boneA, boneCount);
                readShorts(model.boneB, boneCount);
                readShorts(model.boneC, boneCount);
                readShorts(model.keyX, boneCount);
                readShorts(model.keyY, boneCount);
                int mapLen = readUnsignedShort();
                model.boneMap = new short[mapLen];
                readShorts(model.boneMap, mapLen);
                int vertCount = readUnsignedShort();
                model.allocVertices(vertCount);
                readShorts(model.vertX, vertCount);
                readShorts(model.vertY, vertCount);
                readShorts(model.vertZ, vertCount);
                readBytes(model.weights, vertCount);
            }
            stream.close();
            stream = null;
        } catch (IOException ex) {
            System.out.println("V3dModel open error");
            try {
                stream.close();
            } catch (IOException e) {
            }
            stream = null;
        }
        // Runs on success and failure alike, so any later read must go through initReader again,
        // which load does first.
        buffer = null;
        stringBuffer = null;
    }

    /**
     * Returns 0 to 255, refilling the buffer when empty; at end of stream it returns -1, and the
     * next call tries to read again.
     */
    private static final int readByte() throws IOException {
        if (bufPos >= bufLen) {
            bufPos = 0;
            bufLen = stream.read(buffer, 0, buffer.length);
            if (bufLen < 0) {
                return -1;
            }
        }
        return buffer[bufPos++] & 255;
    }

    private static final void readBytes(byte[] out, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            out[i] = (byte) readByte();
        }
    }

    /**
     * Big-endian; bytes 00 01 00 02 give 65538.
     */
    private static final int readInt() throws IOException {
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    /**
     * Big-endian 16-bit value from two readByte calls.
     */
    private static final int readUnsignedShort() throws IOException {
        return readByte() << 8 | readByte();
    }

    /**
     * Reads straight from buffer while at least two bytes remain; otherwise it syncs bufPos, reads
     * through readByte, which may refill, and reloads cursor and bufEnd. With bufLen 512 and
     * cursor 511 only one byte remains, so the slow path runs.
     */
    private static final void readShorts(short[] out, int n) throws IOException {
        int cursor = bufPos;
        int bufEnd = bufLen - 1;
        for (int i = 0; i < n; i++) {
            if (cursor < bufEnd) {
                // The high byte is sign-extended, but the short cast keeps only the low 16 bits,
                // so the result matches the slow path.
                out[i] = (short) (buffer[cursor++] << 8 | buffer[cursor++] & 255);
            } else {
                bufPos = cursor;
                out[i] = (short) (readByte() << 8 | readByte());
                cursor = bufPos;
                bufEnd = bufLen - 1;
            }
        }
        bufPos = cursor;
    }

    /**
     * Reads a 16-bit length, then one char per byte; a zero length returns null, which load treats
     * as an end marker.
     */
    private static final String readString() throws IOException {
        int len = readUnsignedShort();
        if (len == 0) {
            return null;
        }
        stringBuffer.setLength(0);
        while (len != 0) {
            stringBuffer.append((char) readByte());
            len--;
        }
        return stringBuffer.toString();
    }

    /**
     * Scales each box value by factor through mulFixed and sets dirty.
     */
    public final void expandBounds(int factor) {
        dirty = true;
        boxMinX = mulFixed(boxMinX, factor);
        boxMinY = mulFixed(boxMinY, factor);
        boxMaxX = mulFixed(boxMaxX, factor);
        boxMaxY = mulFixed(boxMaxY, factor);
    }

    /**
     * For each marker texture, a name starting with prefix loses its pixels; otherwise a texture
     * without pixels takes the named sprite frame, with stride as width and tiled set when the
     * frame is not opaque. An unknown name (-1) leaves pixels null.
     */
    public static final void applyTracks(SpriteBank spriteBank, String prefix) {
        for (int i = 0; i < modelCount; i++) {
            Marker marker = markers[i];
            TextureData anchor = marker.anchor;
            if (anchor != null) {
                if (prefix != null && anchor.name.startsWith(prefix)) {
                    anchor.pixels = null;
                } else if (anchor.pixels == null) {
                    int trackIdx = spriteBank.findIndex(anchor.name);
                    if (trackIdx != -1) {
                        Blitter trackFrame = spriteBank.getFrame(trackIdx);
                        anchor.setup(anchor.name, trackFrame.pixels, trackFrame.stride, trackFrame.height, !trackFrame.opaque);
                    }
                }
            }
        }
    }
}
