/*
 * Turns a tree of nodes into textured, shaded pixels. updateTransform builds the camera matrix and
 * walks the nodes, giving each one a matrix and recomputing screen bounds only when a cheap hash
 * of its transform changes. notifyOwner then draws one node's model into a clip rectangle. It
 * transforms and projects the vertices into shared static arrays, culls back faces, and splits
 * faces into four until they fit in 64 by 64 pixels; drawSpans then fills them with a depth test.
 * Positions, depths and texture coordinates are all in 17.15 fixed point, and updateNodes must
 * have set a node's matrix before notifyOwner draws it.
 */
package app.gfx;

public class SceneRenderer extends BufferedCanvas {
    /**
     * Set true by updateNodes when any model node's transform hash changes, and cleared during
     * updateTransform before the walk. After that call it tells whether any model's bounds were
     * recomputed.
     */
    public boolean changed;
    /**
     * Projection scale in pixels: a camera-space point whose x equals its depth lands lodScale
     * pixels right of centerX. It stays 0 until updateViewport derives it from the smaller view
     * dimension.
     */
    public int lodScale;
    Vec3 scratchVector2 = new Vec3();
    /**
     * Vertical placement factor for the projection center: centerY is height times this value, so
     * the default 16384 puts the center at half the height in 17.15 units.
     */
    public int detailScale = 16384;
    Vec3 scratchVector = new Vec3();
    /**
     * Marker of the face being drawn. notifyOwner sets it before each subdivideTriangle call, and
     * drawSpans reads its texture through material.anchor.
     */
    Marker material;
    /**
     * updateNodes always gives this node a matrix, even when it has no model, no matrix of its own
     * and no model child.
     */
    public SceneRenderer rootNode;
    public World camera;
    /**
     * Screen center in 17.15 fixed point; width << 14 is half the width shifted by 15.
     */
    public int centerX;
    public int centerY;
    /**
     * Receives the light direction in transformVertices; its contents are overwritten on every
     * lighting pass.
     */
    public Vec3 outVector;
    /**
     * Size requested by resize and applied by updateViewport; it differs from width and height
     * while a resize is pending.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Clip rectangle in whole pixels, set by notifyOwner. Left and top are inclusive, and right
     * and bottom exclusive, since drawSpans stops before xEnd and endRow.
     */
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;
    /**
     * Largest camera depth that a model's bounding vertex or a sprite may have before the node is
     * given empty bounds.
     */
    public int farLimit;
    /**
     * Per-vertex scratch shared by every instance, indexed by vertex: vertexX, vertexY and
     * vertexDepth hold camera x, y and z; screenX and screenY hold the projected position;
     * invDepth holds the reciprocal depth, or 0x20000000 for a vertex too near to project.
     */
    static int[] vertexX;
    static int[] vertexY;
    static int[] vertexDepth;
    static int[] screenX;
    static int[] screenY;
    static int[] invDepth;
    /**
     * Low 15 bits of each pixel's depth; the upper bits live in the pixel's top byte. It is
     * reallocated to pixels.length whenever the viewport changes.
     */
    public short[] depthBuffer;

    /**
     * Draws one node's model clipped to the given pixel rectangle. It projects the first
     * boneMapBase vertices with node.matrix, which updateNodes must already have set, then hands
     * every face to subdivideTriangle.
     */
    final void notifyOwner(Node node, int left, int top, int right, int bottom) {
        clipLeft = left;
        clipTop = top;
        clipRight = right;
        clipBottom = bottom;
        Model model = node.model;
        int vertCount = model.boneMapBase;
        transformVertices(model, node.matrix, 0, vertCount);
        Marker[] markerArray = Model.markers;
        short[] vertX = model.vertX;
        short[] vertY = model.vertY;
        short[] vertZ = model.vertZ;
        byte[] shadeIndices = model.weights;
        short[] edgeA = model.boneMap;
        short[] weights = model.smoothW;
        short[] uCoord = model.keyX;
        short[] vCoord = model.keyY;
        // These locals are renamed views of the static arrays. Following subdivideTriangle's
        // argument order, depth is camera x, invDepth is camera y, screenX is camera z, screenY
        // and intensity are the screen position, and sortKey is the reciprocal depth.
        int[] depth = vertexX;
        int[] invDepth = vertexY;
        int[] screenX = vertexDepth;
        int[] screenY = SceneRenderer.screenX;
        int[] intensity = SceneRenderer.screenY;
        int[] sortKey = SceneRenderer.invDepth;
        // vertX, vertY and vertZ hold three corner indices per face, so their length is the face
        // count; faces are visited from last to first.
        int faceCount = vertX.length;
        int u = 0;
        int v = 0;
        int w = 0;
        for (int faceIndex = faceCount - 1; faceIndex >= 0; faceIndex--) {
            short i0 = vertX[faceIndex];
            short i1 = vertY[faceIndex];
            short i2 = vertZ[faceIndex];
            // Shading is read with the corner's own index before remapping. An index past
            // vertCount therefore keeps its own smoothW entry while taking a shared vertex's
            // position: with vertCount 100, index 103 shades from smoothW[103] but is placed at
            // vertex boneMap[3].
            int brightness0 = weights[i0] << 8;
            if (i0 >= vertCount) {
                i0 = edgeA[i0 - vertCount];
            }
            int brightness1 = weights[i1] << 8;
            if (i1 >= vertCount) {
                i1 = edgeA[i1 - vertCount];
            }
            int brightness2 = weights[i2] << 8;
            if (i2 >= vertCount) {
                i2 = edgeA[i2 - vertCount];
            }
            // The face's byte in weights selects its Marker from the static Model.markers table.
            material = markerArray[shadeIndices[faceIndex]];
            // Texture coordinates are shifted left by 15 into the same 17.15 form as positions.
            // Shading is shifted by 8 so drawSpans can scale channels with a shift of 23.
            subdivideTriangle(depth[i0], invDepth[i0], screenX[i0], uCoord[i0] << 15, vCoord[i0] << 15, screenY[i0], intensity[i0], sortKey[i0], brightness0,
                    depth[i1], invDepth[i1], screenX[i1], uCoord[i1] << 15, vCoord[i1] << 15, screenY[i1], intensity[i1], sortKey[i1], brightness1,
                    depth[i2], invDepth[i2], screenX[i2], uCoord[i2] << 15, vCoord[i2] << 15, screenY[i2], intensity[i2], sortKey[i2], brightness2);
        }
    }

    /**
     * Rebuilds the camera matrix from the position, yaw and roll, then walks all child nodes to
     * refresh their matrices and bounds. When dirtyCount is nonzero afterwards, the child list is
     * rebuilt.
     */
    final void updateTransform(int left, int top, int right) {
        overflowed = false;
        Matrix m = matrix;
        m.setIdentity();
        m.translate(-posX, -posY, -posZ);
        m.rotateY(yaw);
        m.rotateZ(roll);
        // In 17.15 units 0x8000 is 1, so this multiplies by a diagonal of 1, 1, -1, 1 and flips
        // the z axis.
        m.multiply(0x8000, 0, 0, 0, 0, 0x8000, 0, 0, 0, 0, -0x8000, 0, 0, 0, 0, 0x8000);
        changed = false;
        // scratchVector becomes the down direction (0, -1, 0), moved into camera space;
        // transformVertices derives each model's light direction from it.
        scratchVector.setComponents(0, -0x8000, 0);
        m.transformDirectionInPlace(scratchVector);
        updateNodes(firstChild, m);
        if (dirtyCount != 0) {
            Node node = firstChild;
            firstChild = null;
            // Every child is detached and passed back through addChild in its current order. next
            // is read first, so the walk does not depend on links that addChild sets.
            while (node != null) {
                node.parent = null;
                Node next = node.nextSibling;
                addChild(node);
                node = next;
            }
        }
    }

    /**
     * Walks a sibling list recursively. Each node's matrix is its own transform, then its
     * position, then the parent matrix. For model and sprite nodes, screen bounds and zOrder are
     * recomputed only when a hash of the matrix and view settings has changed.
     */
    private final void updateNodes(Node node, Matrix matrix) {
        Node current = node;
        while (current != null) {
            Model model = current.model;
            // A node with no model, no matrix and no model first child is left to its own
            // updateTransform, unless it is rootNode.
            if (model == null && current.matrix == null && (current.firstChild == null || current.firstChild.model == null) && current != rootNode) {
                current.updateTransform(0, 0, 32768);
            } else {
                Matrix localMatrix = current.matrix;
                if (localMatrix == null) {
                    localMatrix = new Matrix();
                    current.matrix = localMatrix;
                }
                localMatrix.set(current);
                localMatrix.translate(current.posX, current.posY, current.posZ);
                localMatrix.multiply(matrix);
                if (model != null) {
                    // The sum of the matrix elements plus the view size and centerY serves as a
                    // change key. When it matches the stored lastHash, projection and bounds are
                    // skipped.
                    int hashCode = localMatrix.sumElements() + width + height + centerY;
                    if (hashCode != current.lastHash) {
                        changed = true;
                        current.lastHash = hashCode;
                        int vertexEnd = model.boneA.length;
                        // Only the last eight vertices are projected to find the screen bounds.
                        int vertexStart = vertexEnd - 8;
                        // When the model has exactly eight vertices, vertexStart is 0, and
                        // transformVertices then also recomputes the model's shading.
                        transformVertices(model, localMatrix, vertexStart, vertexEnd);
                        int minU = Integer.MAX_VALUE;
                        int maxU = Integer.MIN_VALUE;
                        int minV = Integer.MAX_VALUE;
                        int maxV = Integer.MIN_VALUE;
                        int[] uValues = screenX;
                        int[] vValues = screenY;
                        int invalidCount = 0;
                        // Bounds start inverted, so the first in-front vertex sets them. maxDepth
                        // records the farthest of the eight, including vertices too near, and
                        // becomes zOrder.
                        int maxDepth = -2147483647;
                        for (int i = vertexStart; i < vertexEnd; i++) {
                            int depth = vertexDepth[i];
                            if (depth > maxDepth) {
                                maxDepth = depth;
                            }
                            // Only vertices at least one unit in front (0x10000 in 17.15) have
                            // screen positions. A single vertex beyond farLimit sets invalidCount
                            // to 8, which forces empty bounds.
                            if (depth >= 0x10000) {
                                if (depth > farLimit) {
                                    invalidCount = 8;
                                    break;
                                }
                                int u = uValues[i];
                                if (u < minU) {
                                    minU = u;
                                }
                                if (u > maxU) {
                                    maxU = u;
                                }
                                int v = vValues[i];
                                if (v < minV) {
                                    minV = v;
                                }
                                if (v > maxV) {
                                    maxV = v;
                                }
                            } else {
                                invalidCount++;
                            }
                        }
                        // Bounds are kept only if they have positive width and height and at least
                        // one of the eight vertices was in front.
                        if (minU < maxU && minV < maxV && invalidCount < 8) {
                            current.zOrder = maxDepth;
                            // Min edges round down and max edges round up to whole pixels: a maxU
                            // of 0x18000, which is 1.5 pixels, gives (0x18000 + 32767) >> 15 = 2.
                            if (!current.setBounds(minU >> 15, minV >> 15, maxU + 32767 >> 15, maxV + 32767 >> 15)) {
                                current.invalidate();
                            }
                        } else {
                            current.zOrder = 0;
                            current.setBounds(0, 0, 0, 0);
                        }
                        // The depth is copied to the parent, so every model node reaching this
                        // line needs a non-null parent.
                        current.parent.zOrder = current.zOrder;
                    }
                } else if (current.frameIndex != -1) {
                    // The sprite hash also folds in the frame (shifted by 23), scaleY and alpha,
                    // so a change to any of them triggers new bounds.
                    int spriteHash = localMatrix.sumElements() + width + height + centerY + (current.frameIndex << 23) + current.scaleY + current.alpha;
                    if (spriteHash != current.lastHash) {
                        int x = localMatrix.m30;
                        int y = localMatrix.m31;
                        int z = localMatrix.m32;
                        // The translation column is the sprite's camera-space position. It is
                        // placed only when its depth is strictly past one unit and below farLimit.
                        if (z > 0x10000 && z < farLimit) {
                            current.zOrder = z;
                            // lodScale times reciprocal(z) gives the pixels-per-unit factor at
                            // this depth, applied with a shift of 30 like the vertex projection.
                            long scale = (long) lodScale * reciprocal(z);
                            // invalidate is called both before and after updateBounds, so it sees
                            // both the old and the new bounds.
                            current.invalidate();
                            current.updateBounds(
                                    centerX + toInt(scale * x >> 30),
                                    centerY - toInt(scale * y >> 30),
                                    toInt(scale * current.scaleY >> 30)
                            );
                            current.invalidate();
                        } else {
                            current.boundLeft = 0;
                            current.boundRight = 0;
                        }
                        current.lastHash = spriteHash;
                    }
                }
                // Children are visited only below model nodes or nodes with width 0, and they use
                // this node's matrix as their parent matrix.
                if (current.firstChild != null && (model != null || current.width == 0)) {
                    updateNodes(current.firstChild, localMatrix);
                }
            }
            current = current.nextSibling;
        }
    }

    /**
     * Applies a size stored by resize: it resizes the inherited buffer, then derives lodScale, the
     * projection center and a fresh depth buffer. It returns false without doing any work when no
     * resize is pending.
     */
    public boolean updateViewport() {
        if (viewWidth == width && viewHeight == height) {
            return false;
        }
        super.resize(viewWidth, viewHeight);
        int minDimension = height;
        if (minDimension > width) {
            minDimension = width;
        }
        // lodScale is half the smaller dimension times 3.5 (114688 >> 15), minus an eighth. For
        // 640 by 480, 240 * 114688 >> 15 = 840, and 840 - 105 = 735.
        lodScale = ((minDimension >> 1) * 114688 >> 15);
        lodScale -= lodScale >> 3;
        // For an even width, this center lands exactly on a pixel boundary: a width of 640 gives
        // 320 << 15.
        centerX = width << 14;
        centerY = height * detailScale;
        // The depth buffer is rebuilt on every size change, because its entries pair with pixels
        // by index.
        depthBuffer = new short[pixels.length];
        return true;
    }

    /**
     * Moves the vertical projection center: 16384 puts it at half the height and 24576 at three
     * quarters. It takes effect at once, without a pending resize.
     */
    public final void setDetailScale(int scale) {
        detailScale = scale;
        centerY = height * detailScale;
    }

    public final void resize(int width, int height) {
        // Odd widths are rounded up to even, so 641 becomes 642 and centerX stays on a pixel
        // boundary.
        if ((width & 1) != 0) {
            width++;
        }
        if (width == this.width && height == this.height) {
            return;
        }
        // The new size is only recorded here. It is applied at once only for a first size;
        // otherwise it waits for updateViewport.
        viewWidth = width;
        viewHeight = height;
        if (this.width == 0) {
            updateViewport();
        }
    }

    // Fills a screen-space triangle in 17.15 fixed point, testing and writing the depth buffer per pixel.
    private final void drawSpans(
        int x0, int y0, int z0, int u0, int v0, int shade0,
        int x1, int y1, int z1, int u1, int v1, int shade1,
        int x2, int y2, int z2, int u2, int v2, int shade2
    ) {
        // y0 must be the topmost vertex. Vertex 1 lies on the left edge and vertex 2 on the right
        // edge, in either vertical order, and whichever edge reaches its lower vertex first turns
        // toward the other vertex.
        int dy02 = y2 - y0;
        int dy01 = y1 - y0;
        // Twice the signed area turns per-vertex differences into per-pixel x gradients for depth,
        // shade and texture. A zero area gets invArea 1 to avoid dividing by zero.
        int area = mulFixed(x1 - x0, dy02) - mulFixed(x2 - x0, dy01);
        int invArea;
        if (area == 0) {
            invArea = 1;
        } else {
            invArea = 0x40000000 / area;
        }
        int dzdx = mulFixed(mulFixed(z1 - z0, dy02) - mulFixed(z2 - z0, dy01), invArea);
        int dshadedx = mulFixed(mulFixed(shade1 - shade0, dy02) - mulFixed(shade2 - shade0, dy01), invArea);
        int dudx = mulFixed(mulFixed(u1 - u0, dy02) - mulFixed(u2 - u0, dy01), invArea);
        int dvdx = mulFixed(mulFixed(v1 - v0, dy02) - mulFixed(v2 - v0, dy01), invArea);
        // The first row drawn is y0 rounded up, and rowFrac is the distance from y0 down to it.
        // For y0 = 0x28000 (2.5 rows), this gives row 3 and rowFrac 0x4000, half a row.
        int row = y0 >> 15;
        int rowFrac = y0 & 0x7fff;
        if (rowFrac != 0) {
            rowFrac = 32768 - rowFrac;
            row++;
        }
        int top = clipTop;
        // Top clipping adds the skipped whole rows to rowFrac, so the edge start values jump
        // straight to the first visible row.
        if (row < top) {
            rowFrac += top - row << 15;
            row = top;
        }
        // midRow and endRow are the rows where the left and right edges reach vertices 1 and 2,
        // rounded up and clamped to clipBottom.
        int midRow = y1 + 32768 - 1 >> 15;
        int bottom = clipBottom;
        if (midRow > bottom) {
            midRow = bottom;
        }
        int endRow = y2 + 32768 - 1 >> 15;
        if (endRow > bottom) {
            endRow = bottom;
        }
        int leftX = x0;
        int leftZ = z0;
        int leftU = u0;
        int leftV = v0;
        int leftShade = shade0;
        int dLeftShade;
        int dLeftU;
        int dLeftV;
        int dLeftZ;
        int dLeftX;
        // When the first visible row is already at or below vertex 1, the left edge starts with
        // zero steps, so the loop's first pass switches it to the edge from 1 to 2.
        if (row >= midRow) {
            if (row >= endRow) {
                return;
            }
            dLeftShade = 0;
            dLeftU = 0;
            dLeftV = 0;
            dLeftZ = 0;
            dLeftX = 0;
        } else {
            // Here row < midRow, so y1 > y0 and height is never zero. Steps are per whole row: the
            // long path computes (dx << 15) / height, so a dx of 3 pixels (98304) over 2 rows
            // (65536) gives 49152, or 1.5 pixels per row.
            int height = y1 - y0;
            if (height < 32768) {
                int inverse = 0x40000000 / height;
                dLeftX = mulFixed(x1 - x0, inverse);
                dLeftU = mulFixed(u1 - u0, inverse);
                dLeftV = mulFixed(v1 - v0, inverse);
                dLeftZ = mulFixed(z1 - z0, inverse);
                dLeftShade = mulFixed(shade1 - shade0, inverse);
            } else {
                long inverse = (1L << 45) / height;
                dLeftX = (int) ((x1 - x0) * inverse >> 30);
                dLeftU = (int) ((u1 - u0) * inverse >> 30);
                dLeftV = (int) ((v1 - v0) * inverse >> 30);
                dLeftZ = (int) ((z1 - z0) * inverse >> 30);
                dLeftShade = (int) ((shade1 - shade0) * inverse >> 30);
            }
            // Edge values are advanced by rowFrac so they match the first drawn row rather than
            // vertex 0's exact y.
            leftX += (int) ((long) rowFrac * dLeftX >> 15);
            leftU += (int) ((long) rowFrac * dLeftU >> 15);
            leftV += (int) ((long) rowFrac * dLeftV >> 15);
            leftZ += (int) ((long) rowFrac * dLeftZ >> 15);
            leftShade += (int) ((long) rowFrac * dLeftShade >> 15);
        }
        int rightX = x0;
        int dRightX;
        if (row >= endRow) {
            dRightX = 0;
        } else {
            int height = y2 - y0;
            if (height < 32768) {
                dRightX = mulFixed(x2 - x0, 0x40000000 / height);
            } else {
                dRightX = (int) ((x2 - x0) * ((1L << 45) / height) >> 30);
            }
            rightX += (int) ((long) rowFrac * dRightX >> 15);
        }
        TextureData mipTexture = material.anchor;
        int[] texturePixels = mipTexture.pixels;
        int sizeLog2 = mipTexture.log2Size;
        int sizeMask = (1 << sizeLog2) - 1;
        // texShift depends on log2Size and mipCount. Shifting u and v by it and masking with
        // sizeMask gives a texel index that wraps across the texture.
        int texShift = 24 - sizeLog2 - mipTexture.mipCount;
        int lineStride = width;
        int lineIndex = row * lineStride;
        int left = clipLeft;
        int right = clipRight;
        int[] windowPixels = pixels;
        short[] windowDepth = depthBuffer;
        while (true) {
            // Reaching midRow turns the left edge onto vertex 1 to vertex 2. midRow takes endRow's
            // value so the turn happens once, and the left values restart from vertex 1 rather
            // than from accumulated steps.
            if (row >= midRow) {
                if (row >= endRow) {
                    return;
                }
                midRow = endRow;
                int height = y2 - y1;
                if (height < 32768) {
                    if (height == 0) {
                        return;
                    }
                    int inverse = 0x40000000 / height;
                    dLeftX = mulFixed(x2 - x1, inverse);
                    dLeftU = mulFixed(u2 - u1, inverse);
                    dLeftV = mulFixed(v2 - v1, inverse);
                    dLeftZ = mulFixed(z2 - z1, inverse);
                    dLeftShade = mulFixed(shade2 - shade1, inverse);
                } else {
                    long inverse = (1L << 45) / height;
                    dLeftX = (int) ((x2 - x1) * inverse >> 30);
                    dLeftU = (int) ((u2 - u1) * inverse >> 30);
                    dLeftV = (int) ((v2 - v1) * inverse >> 30);
                    dLeftZ = (int) ((z2 - z1) * inverse >> 30);
                    dLeftShade = (int) ((shade2 - shade1) * inverse >> 30);
                }
                int offset = (row << 15) - y1;
                leftX = x1 + (int) ((long) offset * dLeftX >> 15);
                leftU = u1 + (int) ((long) offset * dLeftU >> 15);
                leftV = v1 + (int) ((long) offset * dLeftV >> 15);
                leftZ = z1 + (int) ((long) offset * dLeftZ >> 15);
                leftShade = shade1 + (int) ((long) offset * dLeftShade >> 15);
            } else if (row >= endRow) {
                endRow = midRow;
                int height = y1 - y2;
                if (height < 32768) {
                    if (height == 0) {
                        return;
                    }
                    dRightX = mulFixed(x1 - x2, 0x40000000 / height);
                } else {
                    dRightX = (int) ((x1 - x2) * ((1L << 45) / height) >> 30);
                }
                rightX = x2 + (int) ((long) ((row << 15) - y2) * dRightX >> 15);
            }
            // Pixels are filled from leftX rounded up to rightX rounded up, exclusive. xFrac is
            // the gap from the true edge to the first pixel, widened by any columns clipped on the
            // left, and it offsets the start values through the x gradients.
            int x = leftX >> 15;
            int xFrac = leftX & 0x7fff;
            if (xFrac != 0) {
                xFrac = 32768 - xFrac;
                x++;
            }
            if (x < left) {
                xFrac += left - x << 15;
                x = left;
            }
            int xEnd = rightX + 32768 - 1 >> 15;
            if (xEnd > right) {
                xEnd = right;
            }
            if (x < xEnd) {
                int endIndex = lineIndex + xEnd;
                int z = leftZ + mulFixed(xFrac, dzdx);
                int shade = leftShade + mulFixed(xFrac, dshadedx);
                int u = leftU + mulFixed(xFrac, dudx);
                int v = leftV + mulFixed(xFrac, dvdx);
                for (int index = lineIndex + x; index < endIndex; index++) {
                    // The depth is split between the pixel's top byte and the depth buffer.
                    if (z < (windowPixels[index] >> 9 & 0x7f8000 | windowDepth[index])) {
                        // A smaller z is nearer and wins. Only the low 15 bits of z go to
                        // depthBuffer and z >> 15 goes to the top byte, so z keeps just 23 bits.
                        windowDepth[index] = (short) (z & 0x7fff);
                        // v is inverted with ~ before sampling, so it runs the opposite way
                        // through the texture rows to u through the columns.
                        int texel = texturePixels[((~v >> texShift & sizeMask) << sizeLog2) + (u >> texShift & sizeMask)];
                        int r = texel >> 16 & 0xff;
                        int g = texel >> 8 & 0xff;
                        int b = texel & 0xff;
                        // Each channel is scaled by 1 + shade / 2^23: a shade of -4194304 halves
                        // the channel, and 0 keeps it. Color occupies the low 24 bits because the
                        // top byte holds depth.
                        windowPixels[index] = z >> 15 << 24 | r + (r * shade >> 23) << 16 | g + (g * shade >> 23) << 8
                                | b + (b * shade >> 23);
                    }
                    // Attributes step by their x gradients on every pixel, even when the depth
                    // test fails, so later pixels stay aligned.
                    u += dudx;
                    v += dvdx;
                    z += dzdx;
                    shade += dshadedx;
                }
            }
            row++;
            lineIndex += lineStride;
            leftX += dLeftX;
            leftU += dLeftU;
            leftV += dLeftV;
            leftZ += dLeftZ;
            leftShade += dLeftShade;
            rightX += dRightX;
        }
    }

    // Splits large or near-plane triangles into four until each is small enough to rasterize directly.
    private final void subdivideTriangle(
        int x0, int y0, int z0, int u0, int v0, int sx0, int sy0, int iz0, int shade0,
        int x1, int y1, int z1, int u1, int v1, int sx1, int sy1, int iz1, int shade1,
        int x2, int y2, int z2, int u2, int v2, int sx2, int sy2, int iz2, int shade2
    ) {
        // A vertex marked 0x20000000 by the projection has no screen position. Triangles with such
        // a vertex skip the direct path and go straight to subdivision.
        if (iz0 != 0x20000000 && iz1 != 0x20000000 && iz2 != 0x20000000) {
            // The cross product of the screen edges culls back faces and zero-area faces; only a
            // negative value continues.
            if ((long) (sx0 - sx1) * (sy2 - sy1) - (long) (sy0 - sy1) * (sx2 - sx1) >= 0L) {
                return;
            }
            int minX = sx0;
            int maxX = sx0;
            if (sx1 < minX) {
                minX = sx1;
            }
            if (sx1 > maxX) {
                maxX = sx1;
            }
            if (sx2 < minX) {
                minX = sx2;
            }
            if (sx2 > maxX) {
                maxX = sx2;
            }
            // Pixel extents round up as in drawSpans. A triangle whose columns or rows all round
            // to the same value covers no sampled pixel and is dropped, as is any triangle wholly
            // outside the clip rectangle.
            int minCol = minX + 32768 - 1 >> 15;
            int maxCol = maxX + 32768 - 1 >> 15;
            int widthSpan = maxCol - minCol;
            if (widthSpan == 0 || maxCol < clipLeft || minCol >= clipRight) {
                return;
            }
            int minY = sy0;
            int maxY = sy0;
            if (sy1 < minY) {
                minY = sy1;
            }
            if (sy1 > maxY) {
                maxY = sy1;
            }
            if (sy2 < minY) {
                minY = sy2;
            }
            if (sy2 > maxY) {
                maxY = sy2;
            }
            int minRow = minY + 32768 - 1 >> 15;
            int maxRow = maxY + 32768 - 1 >> 15;
            int heightSpan = maxRow - minRow;
            if (heightSpan == 0 || maxRow < clipTop || minRow >= clipBottom) {
                return;
            }
            // Triangles spanning at most 64 columns and 64 rows are drawn directly. Larger ones
            // fall through and are split.
            if (widthSpan <= 64 && heightSpan <= 64) {
                // Start the spans at the topmost vertex.
                if (sy0 >= sy1 && (sy0 != sy1 || sx0 >= sx1) || sy0 >= sy2 && (sy0 != sy2 || sx0 >= sx2)) {
                    // The three drawSpans calls pass rotations of the order 0, 2, 1, so the
                    // winding is the same in each and only the starting vertex changes.
                    if (sy2 >= sy1 && (sy2 != sy1 || sx2 >= sx1) || sy2 >= sy0 && (sy2 != sy0 || sx2 >= sx0)) {
                        drawSpans(sx1, sy1, z1, u1, v1, shade1, sx0, sy0, z0, u0, v0, shade0, sx2, sy2, z2, u2, v2, shade2);
                    } else {
                        drawSpans(sx2, sy2, z2, u2, v2, shade2, sx1, sy1, z1, u1, v1, shade1, sx0, sy0, z0, u0, v0, shade0);
                    }
                } else {
                    drawSpans(sx0, sy0, z0, u0, v0, shade0, sx2, sy2, z2, u2, v2, shade2, sx1, sy1, z1, u1, v1, shade1);
                }
                return;
            }
        }
        // The too-near marker 0x20000000 exceeds this limit, so a triangle with all three vertices
        // too near is dropped here rather than split again.
        if (iz0 >= 0x15555555 && iz1 >= 0x15555555 && iz2 >= 0x15555555) {
            return;
        }
        // Midpoints are taken in camera and texture space, so the four children share edges
        // exactly. A 200-pixel-wide triangle is split twice, down to about 50 pixels.
        int mid01X = x0 + x1 >> 1;
        int mid01Y = y0 + y1 >> 1;
        int mid01Z = z0 + z1 >> 1;
        int mid01U = u0 + u1 >> 1;
        int mid01V = v0 + v1 >> 1;
        int mid01Shade = shade0 + shade1 >> 1;
        int mid02X = x0 + x2 >> 1;
        int mid02Y = y0 + y2 >> 1;
        int mid02Z = z0 + z2 >> 1;
        int mid02U = u0 + u2 >> 1;
        int mid02V = v0 + v2 >> 1;
        int mid02Shade = shade0 + shade2 >> 1;
        int mid12X = x1 + x2 >> 1;
        int mid12Y = y1 + y2 >> 1;
        int mid12Z = z1 + z2 >> 1;
        int mid12U = u1 + u2 >> 1;
        int mid12V = v1 + v2 >> 1;
        int mid12Shade = shade1 + shade2 >> 1;
        int scale = lodScale;
        int centerX = this.centerX;
        int centerY = this.centerY;
        int mid01InvZ;
        int mid01ScreenX;
        int mid01ScreenY;
        // Each midpoint is projected the same way transformVertices projects a vertex, or is given
        // the too-near marker and a zero screen position.
        if (mid01Z >= 0x10000) {
            mid01InvZ = reciprocal(mid01Z);
            long scale01 = (long) scale * mid01InvZ;
            mid01ScreenX = centerX + toInt(scale01 * mid01X >> 30);
            mid01ScreenY = centerY - toInt(scale01 * mid01Y >> 30);
        } else {
            mid01ScreenX = 0;
            mid01ScreenY = 0;
            mid01InvZ = 0x20000000;
        }
        int mid02InvZ;
        int mid02ScreenX;
        int mid02ScreenY;
        if (mid02Z >= 0x10000) {
            mid02InvZ = reciprocal(mid02Z);
            long scale02 = (long) scale * mid02InvZ;
            mid02ScreenX = centerX + toInt(scale02 * mid02X >> 30);
            mid02ScreenY = centerY - toInt(scale02 * mid02Y >> 30);
        } else {
            mid02ScreenX = 0;
            mid02ScreenY = 0;
            mid02InvZ = 0x20000000;
        }
        int mid12InvZ;
        int mid12ScreenX;
        int mid12ScreenY;
        if (mid12Z >= 0x10000) {
            mid12InvZ = reciprocal(mid12Z);
            long scale12 = (long) scale * mid12InvZ;
            mid12ScreenX = centerX + toInt(scale12 * mid12X >> 30);
            mid12ScreenY = centerY - toInt(scale12 * mid12Y >> 30);
        } else {
            mid12ScreenX = 0;
            mid12ScreenY = 0;
            mid12InvZ = 0x20000000;
        }
        subdivideTriangle(x0, y0, z0, u0, v0, sx0, sy0, iz0, shade0,
                mid01X, mid01Y, mid01Z, mid01U, mid01V, mid01ScreenX, mid01ScreenY, mid01InvZ, mid01Shade,
                mid02X, mid02Y, mid02Z, mid02U, mid02V, mid02ScreenX, mid02ScreenY, mid02InvZ, mid02Shade);
        subdivideTriangle(mid01X, mid01Y, mid01Z, mid01U, mid01V, mid01ScreenX, mid01ScreenY, mid01InvZ, mid01Shade,
                x1, y1, z1, u1, v1, sx1, sy1, iz1, shade1,
                mid12X, mid12Y, mid12Z, mid12U, mid12V, mid12ScreenX, mid12ScreenY, mid12InvZ, mid12Shade);
        subdivideTriangle(mid02X, mid02Y, mid02Z, mid02U, mid02V, mid02ScreenX, mid02ScreenY, mid02InvZ, mid02Shade,
                mid12X, mid12Y, mid12Z, mid12U, mid12V, mid12ScreenX, mid12ScreenY, mid12InvZ, mid12Shade,
                x2, y2, z2, u2, v2, sx2, sy2, iz2, shade2);
        // The center child lists the midpoints in an order that keeps the parent's winding, so the
        // back-face test still holds in the recursive calls.
        subdivideTriangle(mid12X, mid12Y, mid12Z, mid12U, mid12V, mid12ScreenX, mid12ScreenY, mid12InvZ, mid12Shade,
                mid02X, mid02Y, mid02Z, mid02U, mid02V, mid02ScreenX, mid02ScreenY, mid02InvZ, mid02Shade,
                mid01X, mid01Y, mid01Z, mid01U, mid01V, mid01ScreenX, mid01ScreenY, mid01InvZ, mid01Shade);
    }

    /**
     * Transforms vertices from startIndex up to outerEndIndex into camera space and projects those
     * in front into the static arrays. When startIndex is 0, it also refreshes the model's
     * per-vertex shading in smoothW, but only after the light direction has moved.
     */
    private final void transformVertices(Model model, Matrix matrix, int startIndex, int outerEndIndex) {
        int scale = this.lodScale;
        int centerX = this.centerX;
        int centerY = this.centerY;
        int m00 = matrix.m00;
        int m10 = matrix.m10;
        int m20 = matrix.m20;
        int m30 = matrix.m30;
        int m01 = matrix.m01;
        int m11 = matrix.m11;
        int m21 = matrix.m21;
        int m31 = matrix.m31;
        int m02 = matrix.m02;
        int m12 = matrix.m12;
        int m22 = matrix.m22;
        int m32 = matrix.m32;
        short[] vertX = model.boneA;
        short[] vertY = model.boneB;
        short[] vertZ = model.boneC;
        int[] depth = vertexX;
        // All six arrays are replaced together when too short, so they always share a length of at
        // least outerEndIndex.
        if (depth == null || depth.length < outerEndIndex) {
            depth = new int[outerEndIndex];
            vertexX = depth;
            vertexY = new int[outerEndIndex];
            vertexDepth = new int[outerEndIndex];
            screenX = new int[outerEndIndex];
            screenY = new int[outerEndIndex];
            invDepth = new int[outerEndIndex];
        }
        int[] camY = vertexY;
        int[] camZ = vertexDepth;
        int[] sx = screenX;
        int[] sy = screenY;
        int[] sortKey = SceneRenderer.invDepth;
        // boxMinX scales the rotated coordinates before the shift of 30, while the translation
        // column is added unscaled.
        long modelScale = model.boxMinX;
        for (int i = startIndex; i < outerEndIndex; i++) {
            short px = vertX[i];
            short py = vertY[i];
            short pz = vertZ[i];
            int x = (int) ((m00 * px + m10 * py + m20 * pz) * modelScale >> 30) + m30;
            int y = (int) ((m01 * px + m11 * py + m21 * pz) * modelScale >> 30) + m31;
            int z = (int) ((m02 * px + m12 * py + m22 * pz) * modelScale >> 30) + m32;
            depth[i] = x;
            camY[i] = y;
            camZ[i] = z;
            // Only depths of at least one unit are projected. The reciprocal 2^45 / z times
            // lodScale gives x * lodScale / z pixels in 17.15 after the shift of 30. Nearer
            // vertices keep their old screen values and get the 0x20000000 marker.
            if (z >= 0x10000) {
                long inverse = (1L << 45) / z;
                int inverseInt = (int) inverse;
                long projection = inverse * scale;
                sortKey[i] = inverseInt;
                sx[i] = centerX + (int) (projection * x >> 30);
                sy[i] = centerY - (int) (projection * y >> 30);
            } else {
                sortKey[i] = 0x20000000;
            }
        }
        // Shading runs only for transforms that start at vertex 0, as notifyOwner's do. Normals
        // are computed on first use, when smoothX is null.
        if (startIndex == 0) {
            short[] smoothX = model.smoothX;
            if (smoothX == null) {
                model.computeNormals();
                smoothX = model.smoothX;
            }
            short[] smoothY = model.smoothY;
            short[] smoothZ = model.smoothZ;
            short[] smoothW = model.smoothW;
            Vec3 normal = this.outVector;
            // outVector receives this model's light direction from scratchVector and the node
            // matrix, and its components are kept as normalX, normalY and normalZ.
            matrix.transformVectorInto(normal, scratchVector);
            int normalX = normal.x;
            int normalY = normal.y;
            int normalZ = normal.z;
            // dx, dy and dz are the absolute differences from the direction the model was last
            // shaded with.
            int dx = normalX - model.cachedLightX;
            if (dx < 0) {
                dx = -dx;
            }
            int dy = normalY - model.cachedLightY;
            if (dy < 0) {
                dy = -dy;
            }
            int dz = normalZ - model.cachedLightZ;
            if (dz < 0) {
                dz = -dz;
            }
            // Shading is only recomputed once the light direction has moved noticeably.
            if (dx + dy + dz > 512) {
                model.cachedLightX = normalX;
                model.cachedLightY = normalY;
                model.cachedLightZ = normalZ;
                // When ready is set, outVector is rebuilt as the normalized average of the light
                // direction and a normalized direction derived from the node's translation column,
                // for a highlight term.
                boolean hasSmoothedNormals = model.ready;
                if (hasSmoothedNormals) {
                    normal.setComponents(m30, m31, m32);
                    matrix.transformVectorInto(normal, normal);
                    normal.normalize();
                    normal.addComponents(normalX, normalY, normalZ);
                    normal.shiftRight(1);
                    normal.normalize();
                }
                int hx = normal.x;
                int hy = normal.y;
                int hz = normal.z;
                for (int i = smoothX.length - 1; i >= 0; i--) {
                    short nx = smoothX[i];
                    short ny = smoothY[i];
                    short nz = smoothZ[i];
                    // light is the dot product of a normal with the light direction in 17.15. With
                    // ready set, the cube of the highlight dot product is averaged in.
                    int light = nx * normalX + ny * normalY + nz * normalZ >> 15;
                    if (hasSmoothedNormals) {
                        int highlight = nx * hx + ny * hy + nz * hz >> 15;
                        light = light + mulFixed(highlight, mulFixed(highlight, highlight)) >> 1;
                    }
                    // Stored shading maps a light of -32768 to 0 (full color), 0 to -16384 (half,
                    // after notifyOwner's shift by 8), and 32767 to -32767 (nearly black).
                    smoothW[i] = (short) (-(light >> 1) - 0x4000);
                }
            }
        }
    }

    public SceneRenderer() {
        matrix = new Matrix();
        outVector = new Vec3();
        // farLimit starts at Integer.MAX_VALUE, so no depth exceeds it until it is set.
        farLimit = Integer.MAX_VALUE;
    }
}
