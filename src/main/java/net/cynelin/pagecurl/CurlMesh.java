package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One sheet of the curl view, drawn with GL10 as a grid of triangles.
 * <p>
 * The sheet lies flat on its home rectangle until {@link #curl(PointF, PointF, float)} wraps the
 * part beyond an axis around a cylinder and lays the rest back over the sheet. Triangles that
 * still face the viewer as they do at home get the texture of the home side, triangles that
 * turned over get the other side. A sheet at home on the left page of a spread shows its back
 * side, so its texture coordinates run mirrored.
 * <p>
 * Back bitmaps arrive already mirrored from the page provider (BitmapFlipRequest), so both sides
 * use the same texture coordinates. All methods run under the renderer's lock; the GL calls on
 * the GL thread.
 */
class CurlMesh {

    /**
     * Grid of 36 by 36 cells: 37 * 37 = 1369 vertices and 36 * 36 * 6 = 7776 indices.
     */
    private static final int COLUMNS = 36;
    private static final int ROWS = 36;
    private static final int VERTEX_COUNT = (COLUMNS + 1) * (ROWS + 1);
    /**
     * Indices are drawn as unsigned shorts, so VERTEX_COUNT must stay below 65536.
     */
    private static final int INDEX_COUNT = COLUMNS * ROWS * 6;
    /** Lightness of a face seen edge-on; faces seen straight on get 1. */
    private static final float MIN_SHADE = 0.45f;

    /**
     * One index buffer shared by all meshes; drawing reads it from position 0 and never moves it.
     */
    private static final ShortBuffer sIndices = createIndices();

    private AbstractCurlPage mPage;
    /**
     * -1 means no sheet. mLoadedSheet and mLoadedStamp record what the provider was last asked
     * for.
     */
    private int mSheet = -1;
    private int mLoadedSheet = -1;
    private int mLoadedStamp = -1;

    /** Home rectangle in GL units, y up: top is the upper edge. */
    private final RectF mRect = new RectF();
    private boolean mFlipped;
    private boolean mCurled;

    private final float[] mHome = new float[VERTEX_COUNT * 2];
    private final float[] mTexRel = new float[VERTEX_COUNT * 2];
    private final float[] mShade = new float[VERTEX_COUNT];
    /**
     * Sized for the colour fill (4 floats per vertex), so it also fits positions and texture
     * coordinates. Its contents are valid only until the next fill.
     */
    private final float[] mScratch = new float[VERTEX_COUNT * 4];
    private final FloatBuffer mPositions = createFloatBuffer(VERTEX_COUNT * 2);
    private final FloatBuffer mTexHome = createFloatBuffer(VERTEX_COUNT * 2);
    private final FloatBuffer mTexTurned = createFloatBuffer(VERTEX_COUNT * 2);
    private final FloatBuffer mColorsHome = createFloatBuffer(VERTEX_COUNT * 4);
    private final FloatBuffer mColorsTurned = createFloatBuffer(VERTEX_COUNT * 4);

    private int[] mTextureIds;
    private boolean mUploadNeeded = true;
    private boolean mHasBackTexture;
    private final RectF mTexRectFront = new RectF(0f, 0f, 1f, 1f);
    private final RectF mTexRectBack = new RectF(0f, 0f, 1f, 1f);
    private int mColorFront = Color.WHITE;
    private int mColorBack = Color.WHITE;

    CurlMesh() {
        mPage = AbstractCurlPage.createCurlPage();
    }

    AbstractCurlPage getPage() {
        return mPage;
    }

    /**
     * Drops the page and its bitmaps for a fresh one, so late bitmaps of a former provider or
     * view mode land on the discarded page instead of this mesh.
     */
    void resetPage() {
        mPage = AbstractCurlPage.createCurlPage();
        mLoadedSheet = -1;
        mLoadedStamp = -1;
        mUploadNeeded = true;
    }

    /** Sheet this mesh should show, -1 for none. */
    void setSheet(int sheet) {
        mSheet = sheet;
    }

    int getSheet() {
        return mSheet;
    }

    /** True while the provider still has to be asked for the wanted sheet at the given stamp. */
    boolean needsLoad(int stamp) {
        // A change of sheet or of stamp, i.e. of page size, both ask for a new load.
        return mSheet >= 0 && (mLoadedSheet != mSheet || mLoadedStamp != stamp);
    }

    /** True if the page holds (or is loading) the given sheet at the given stamp. */
    boolean holds(int sheet, int stamp) {
        // Matches from markLoaded on, before the bitmaps arrive, so a mesh whose load is under way
        // is reused rather than asked again.
        return sheet >= 0 && mLoadedSheet == sheet && mLoadedStamp == stamp;
    }

    void markLoaded(int stamp) {
        mLoadedSheet = mSheet;
        mLoadedStamp = stamp;
    }

    /** Forgets the GL textures, e.g. after the GL context was created anew. */
    void resetTexture() {
        mTextureIds = null;
        mUploadNeeded = true;
    }

    /**
     * Places the sheet at home on the given rectangle (GL units, top above bottom) and lays it
     * flat. With flipped set the sheet shows its back side at home.
     */
    void setRect(RectF rect, boolean flipped) {
        mRect.set(rect);
        mFlipped = flipped;
        float width = rect.right - rect.left;
        // y runs up, so top minus bottom is the positive height.
        float height = rect.top - rect.bottom;
        for (int row = 0; row <= ROWS; row++) {
            float v = (float) row / ROWS;
            for (int col = 0; col <= COLUMNS; col++) {
                float u = (float) col / COLUMNS;
                int i = (row * (COLUMNS + 1) + col) * 2;
                mHome[i] = rect.left + u * width;
                mHome[i + 1] = rect.top - v * height;
                // Mirrored for the back side: with flipped set, u = 0.25 samples the bitmap at
                // 0.75.
                mTexRel[i] = flipped ? 1f - u : u;
                // Row 0 is the top edge, and bitmap row 0 is texture row 0, so v needs no flip.
                mTexRel[i + 1] = v;
            }
        }
        updateTexCoords();
        reset();
    }

    /** Lays the sheet flat on its home rectangle. */
    void reset() {
        for (int i = 0; i < VERTEX_COUNT; i++) {
            mShade[i] = 1f;
        }
        putFloats(mPositions, mHome, mHome.length);
        mCurled = false;
        updateColors();
    }

    /**
     * Curls the sheet: the part beyond the axis through curlPos (in direction curlDir, a unit
     * vector pointing to the free edge) wraps around a cylinder of the given radius and lies
     * turned over behind it. A radius of 0 folds the sheet flat along the axis.
     */
    void curl(PointF curlPos, PointF curlDir, float radius) {
        // Arc length of half the cylinder; radius 10 gives about 31.4.
        float halfRound = (float) Math.PI * radius;
        float[] pos = mScratch;
        for (int v = 0; v < VERTEX_COUNT; v++) {
            float hx = mHome[v * 2];
            float hy = mHome[v * 2 + 1];
            // Signed distance of the home point beyond the axis; points at or behind it stay where
            // they are.
            float dist = (hx - curlPos.x) * curlDir.x + (hy - curlPos.y) * curlDir.y;
            float back;
            if (dist <= 0f) {
                back = 0f;
                mShade[v] = 1f;
            } else if (dist >= halfRound) {
                // Past the half roll the point lies flat, turned over, dist - halfRound behind the
                // axis. It moves back by that much plus dist. Example: radius 10, dist 50 gives
                // back 68.6, so it ends 18.6 behind the axis.
                back = 2f * dist - halfRound;
                mShade[v] = 1f;
            } else {
                // With radius 0 every dist > 0 takes the branch above, so there is no division by
                // zero here.
                double angle = dist / radius;
                // On the roll the point shows r * sin(angle) beyond the axis. At angle PI/2 (dist
                // = PI * r / 2) it lies r beyond the axis, the far side of the roll.
                back = dist - radius * (float) Math.sin(angle);
                // |cos| is 1 where the roll faces the viewer and 0 where it stands edge-on, giving
                // shades 1 and MIN_SHADE.
                mShade[v] = MIN_SHADE + (1f - MIN_SHADE) * (float) Math.abs(Math.cos(angle));
            }
            // Only x and y change and no depth is kept, so overlap is settled by drawing order and
            // face culling.
            pos[v * 2] = hx - back * curlDir.x;
            pos[v * 2 + 1] = hy - back * curlDir.y;
        }
        putFloats(mPositions, pos, VERTEX_COUNT * 2);
        mCurled = true;
        updateColors();
    }

    /** Uploads changed page bitmaps and draws the sheet. */
    void onDrawFrame(GL10 gl) {
        // Ids are made on the GL thread at first draw; resetTexture drops ids that belonged to a
        // lost context.
        if (mTextureIds == null) {
            mTextureIds = new int[2];
            gl.glGenTextures(2, mTextureIds, 0);
            mUploadNeeded = true;
        }
        if (mUploadNeeded || mPage.getTexturesChanged()) {
            uploadTextures(gl);
        }
        // Until the provider was asked for the wanted sheet the page may still hold another one,
        // so the sheet is drawn blank.
        boolean textured = mLoadedSheet >= 0 && mLoadedSheet == mSheet;

        // Triangles wind counter-clockwise at home and turn clockwise once turned over. Culling
        // back faces draws the home side, culling front faces the turned side.
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mPositions);
        if (textured) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        } else {
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }

        int homeSide = mFlipped ? AbstractCurlPage.SIDE_BACK : AbstractCurlPage.SIDE_FRONT;
        int turnedSide = mFlipped ? AbstractCurlPage.SIDE_FRONT : AbstractCurlPage.SIDE_BACK;
        gl.glCullFace(GL10.GL_BACK);
        drawFaces(gl, textured, homeSide, mTexHome, mColorsHome);
        if (mCurled) {
            // Turned-over faces lie above the others, so they are drawn last.
            gl.glCullFace(GL10.GL_FRONT);
            drawFaces(gl, textured, turnedSide, mTexTurned, mColorsTurned);
        }

        // Disabling a state that was never enabled is harmless, so the untextured path needs no
        // branch.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_CULL_FACE);
    }

    /**
     * Draws all triangles; the cull face set by the caller decides which survive.
     */
    private void drawFaces(GL10 gl, boolean textured, int side, FloatBuffer texCoords, FloatBuffer colors) {
        if (textured) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIdFor(side));
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        }
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
        gl.glDrawElements(GL10.GL_TRIANGLES, INDEX_COUNT, GL10.GL_UNSIGNED_SHORT, sIndices);
    }

    /**
     * Without a back texture both sides sample the front texture, with the front rectangle (see
     * uploadTextures).
     */
    private int textureIdFor(int side) {
        if (side == AbstractCurlPage.SIDE_BACK && mHasBackTexture) {
            return mTextureIds[1];
        }
        return mTextureIds[0];
    }

    /**
     * An early return leaves mUploadNeeded and the page's flag set, so the next frame tries again.
     */
    private void uploadTextures(GL10 gl) {
        RectF frontRect = new RectF();
        RectF backRect = new RectF();
        Bitmap front = mPage.getTexture(frontRect, AbstractCurlPage.SIDE_FRONT);
        Bitmap back = mPage.getTexture(backRect, AbstractCurlPage.SIDE_BACK);
        boolean hasBack = mPage.hasBackTexture();
        // A bitmap recycled meanwhile is skipped; its replacement raises the flag again.
        if (!loadTexture(gl, front, mTextureIds[0])) {
            return;
        }
        if (hasBack && !loadTexture(gl, back, mTextureIds[1])) {
            return;
        }
        mHasBackTexture = hasBack;
        mTexRectFront.set(frontRect);
        // Without a back bitmap the back side shows the front bitmap.
        mTexRectBack.set(hasBack ? backRect : frontRect);
        mColorFront = mPage.getColor(AbstractCurlPage.SIDE_FRONT);
        mColorBack = mPage.getColor(AbstractCurlPage.SIDE_BACK);
        // Clears the changed flag only if no newer bitmap arrived in the meantime.
        mPage.recycle(front, back);
        mUploadNeeded = false;
        // New rectangles and colours have to reach the coordinate and colour buffers.
        updateTexCoords();
        updateColors();
    }

    /**
     * No mipmaps are built, so the min filter must not be a mipmap filter; the default one would
     * leave the texture incomplete. Clamp to edge works for non-power-of-two sizes too.
     */
    private static boolean loadTexture(GL10 gl, Bitmap bitmap, int textureId) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        return true;
    }

    private void updateTexCoords() {
        // At home a flipped sheet shows its back side, so the home faces take the back rectangle.
        RectF homeRect = mFlipped ? mTexRectBack : mTexRectFront;
        RectF turnedRect = mFlipped ? mTexRectFront : mTexRectBack;
        fillTexCoords(mTexHome, homeRect);
        fillTexCoords(mTexTurned, turnedRect);
    }

    private void fillTexCoords(FloatBuffer buffer, RectF texRect) {
        // The page covers the part (0,0)-(right,bottom) of a possibly larger power-of-two bitmap.
        float[] coords = mScratch;
        for (int i = 0; i < VERTEX_COUNT * 2; i += 2) {
            // Example: texRect right 0.5 and u 0.5 give s 0.25.
            coords[i] = texRect.left + mTexRel[i] * (texRect.right - texRect.left);
            coords[i + 1] = texRect.top + mTexRel[i + 1] * (texRect.bottom - texRect.top);
        }
        putFloats(buffer, coords, VERTEX_COUNT * 2);
    }

    private void updateColors() {
        int homeColor = mFlipped ? mColorBack : mColorFront;
        int turnedColor = mFlipped ? mColorFront : mColorBack;
        fillColors(mColorsHome, homeColor);
        fillColors(mColorsTurned, turnedColor);
    }

    private void fillColors(FloatBuffer buffer, int color) {
        // Channels are scaled by the vertex shade; white yields the shade itself as grey.
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;
        float[] colors = mScratch;
        for (int v = 0; v < VERTEX_COUNT; v++) {
            float shade = mShade[v];
            colors[v * 4] = r * shade;
            colors[v * 4 + 1] = g * shade;
            colors[v * 4 + 2] = b * shade;
            // Blending is off, so alpha has no effect.
            colors[v * 4 + 3] = 1f;
        }
        putFloats(buffer, colors, VERTEX_COUNT * 4);
    }

    private static void putFloats(FloatBuffer buffer, float[] values, int count) {
        ((Buffer) buffer).position(0);
        buffer.put(values, 0, count);
        ((Buffer) buffer).position(0);
    }

    private static FloatBuffer createFloatBuffer(int floats) {
        // GL reads direct buffers in native byte order, 4 bytes per float.
        ByteBuffer bytes = ByteBuffer.allocateDirect(floats * 4);
        bytes.order(ByteOrder.nativeOrder());
        return bytes.asFloatBuffer();
    }

    /** Two counter-clockwise triangles per grid cell, rows running from the top edge down. */
    private static ShortBuffer createIndices() {
        ByteBuffer bytes = ByteBuffer.allocateDirect(INDEX_COUNT * 2);
        bytes.order(ByteOrder.nativeOrder());
        ShortBuffer indices = bytes.asShortBuffer();
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                // The largest index is 35 * 37 + 35 + 37 + 1 = 1368, well within a short.
                short topLeft = (short) (row * (COLUMNS + 1) + col);
                short topRight = (short) (topLeft + 1);
                short bottomLeft = (short) (topLeft + COLUMNS + 1);
                short bottomRight = (short) (bottomLeft + 1);
                // With y up, bottom-left, bottom-right, top-right runs counter-clockwise, matching
                // GL_CCW front faces.
                indices.put(bottomLeft).put(bottomRight).put(topRight);
                indices.put(bottomLeft).put(topRight).put(topLeft);
            }
        }
        ((Buffer) indices).position(0);
        return indices;
    }
}
