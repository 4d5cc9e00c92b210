package net.cynelin.pagetoflip;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import net.cynelin.pagecurl.CurlView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's GL under Robolectric, which has none: it creates the viewer's GL surface, runs the
 * renderer's frames on a GL that keeps the uploaded textures and records each textured draw, and
 * paints those draws into a screenshot. Test classes using it need
 * {@code @Config(shadows = ViewerHost.Textures.class)}.
 */
public final class ViewerHost {

    /** Textures by id, as GLUtils uploaded them. */
    private static final Map<Integer, Bitmap> sTextures = new HashMap<>();
    /** The textured draws of the last frame. */
    private static final List<Draw> sDraws = new ArrayList<>();
    /**
     * The texture bound last; uploads and draws go to it.
     */
    private static int sBound;
    /**
     * Ids start at 1, as GL keeps texture name 0 for no texture; ids are never reused.
     */
    private static int sNextId;
    /**
     * Whether GL_TEXTURE_2D is enabled; draws without it are not recorded.
     */
    private static boolean sTextured;
    private static FloatBuffer sVertices;
    /**
     * Floats per vertex in the vertex buffer; only x and y are kept.
     */
    private static int sVertexSize;
    private static FloatBuffer sTexCoords;

    /** A page drawn with a texture: the bitmap and the x, y of its mesh's vertices, GL units. */
    public static final class Draw {
        public final Bitmap bitmap;
        final float[] vertices;
        final float[] texCoords;

        /**
         * Vertices are strided by size, texture coordinates two per vertex, so their length gives
         * the vertex count. With size 3 and 4 vertices: 12 floats in, 8 texture coordinates, 8
         * kept.
         */
        Draw(Bitmap bitmap, FloatBuffer vertices, int size, FloatBuffer texCoords) {
            this.bitmap = bitmap;
            this.texCoords = read(texCoords);
            float[] all = read(vertices);
            this.vertices = new float[this.texCoords.length];
            for (int i = 0; i < this.vertices.length / 2; i++) {
                this.vertices[2 * i] = all[size * i];
                this.vertices[2 * i + 1] = all[size * i + 1];
            }
        }

        /** Leftmost x of the mesh, GL units with the origin at the view centre. */
        public float left() {
            // An empty mesh gives Float.MAX_VALUE, which sorts it last.
            float left = Float.MAX_VALUE;
            for (int i = 0; i < vertices.length; i += 2) {
                left = Math.min(left, vertices[i]);
            }
            return left;
        }
    }

    /** GLUtils of the device: the bitmap goes to the texture bound on the GL. */
    @Implements(GLUtils.class)
    public static class Textures {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // a copy: the app may recycle the bitmap once it is uploaded
            sTextures.put(sBound, bitmap.copy(bitmap.getConfig(), false));
        }
    }

    /**
     * The renderer's GL: only the calls below are recorded, every other call does nothing.
     */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "glGetString":
                        return "GL_OES_texture_npot";
                    case "glGenTextures":
                        // Writes count ids into the array from its offset, as glGenTextures does.
                        for (int i = 0; i < (int) args[0]; i++) {
                            ((int[]) args[1])[(int) args[2] + i] = ++sNextId;
                        }
                        break;
                    case "glBindTexture":
                        sBound = (int) args[1];
                        break;
                    case "glEnable":
                    case "glDisable":
                        if ((int) args[0] == GL10.GL_TEXTURE_2D) {
                            sTextured = method.getName().equals("glEnable");
                        }
                        break;
                    case "glVertexPointer":
                        sVertexSize = (int) args[0];
                        // The buffer is kept, not copied, and read only when a draw is recorded.
                        sVertices = (FloatBuffer) args[3];
                        break;
                    case "glTexCoordPointer":
                        sTexCoords = (FloatBuffer) args[3];
                        break;
                    case "glClear":
                        // A clear starts a new frame, so the list only holds the last frame's
                        // draws.
                        sDraws.clear();
                        break;
                    case "glDrawElements":
                    case "glDrawArrays":
                        // Draws whose bound id never got an upload are skipped.
                        if (sTextured && sTextures.containsKey(sBound)) {
                            sDraws.add(new Draw(sTextures.get(sBound), sVertices, sVertexSize, sTexCoords));
                        }
                        break;
                    default:
                }
                return null;
            });

    private ViewerHost() {
    }

    private static float[] read(FloatBuffer buffer) {
        // Reads up to the limit with absolute gets, so the buffer's position does not move.
        float[] values = new float[buffer.limit()];
        for (int i = 0; i < values.length; i++) {
            values[i] = buffer.get(i);
        }
        return values;
    }

    static CurlView curlView(CurlActivity viewer) {
        return (CurlView) viewer.findViewById(net.cynelin.pagecurl.R.id.curl_view);
    }

    private static GLSurfaceView.Renderer renderer(CurlActivity viewer) throws Exception {
        // The renderer is private in GLSurfaceView; with no GL thread here frames are driven
        // through it directly.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (GLSurfaceView.Renderer) field.get(curlView(viewer));
    }

    /**
     * Starts the viewer with the intent the app started it with, and gives it its GL surface.
     */
    static CurlActivity open(Intent intent) throws Exception {
        // The recorded state is static, so a viewer opened earlier must not leave its textures or
        // draws.
        sTextures.clear();
        sDraws.clear();
        CurlActivity viewer = Robolectric.buildActivity(CurlActivity.class, intent).setup().get();
        CurlView view = curlView(viewer);
        // Created before changed, as the GL thread calls them, with the view's laid-out size.
        renderer(viewer).onSurfaceCreated(GL, null);
        renderer(viewer).onSurfaceChanged(GL, view.getWidth(), view.getHeight());
        return viewer;
    }

    /**
     * Runs the app and draws frames until the condition holds; returns the last frame's draws.
     */
    static List<Draw> await(CurlActivity viewer, KioskHost.Condition condition) throws Exception {
        GLSurfaceView.Renderer renderer = renderer(viewer);
        KioskHost.await(() -> {
            // Each poll draws one frame, so the condition sees the renderer's latest state.
            renderer.onDrawFrame(GL);
            return condition.holds();
        });
        return draws();
    }

    /** The textured draws of the last frame, left to right. */
    static List<Draw> draws() {
        List<Draw> draws = new ArrayList<>(sDraws);
        // By leftmost x, so the left page comes first.
        draws.sort((a, b) -> Float.compare(a.left(), b.left()));
        return draws;
    }

    /**
     * Writes a screenshot of the viewer: its views, the pages that GL drew in the curl view, and
     * the views above the curl view again on top.
     */
    static File screenshot(CurlActivity viewer, String name) throws Exception {
        View root = viewer.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        root.draw(canvas);
        CurlView view = curlView(viewer);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        for (Draw draw : sDraws) {
            // the mesh's first corner, the corner farthest from it and the one opposite that line
            int[] corners = { 0, 0, 0 };
            float best = 0;
            for (int i = 1; i < draw.vertices.length / 2; i++) {
                float dx = draw.vertices[2 * i] - draw.vertices[0];
                float dy = draw.vertices[2 * i + 1] - draw.vertices[1];
                if (dx * dx + dy * dy > best) {
                    best = dx * dx + dy * dy;
                    corners[1] = i;
                }
            }
            best = 0;
            for (int i = 1; i < draw.vertices.length / 2; i++) {
                float area = Math.abs((draw.vertices[2 * corners[1]] - draw.vertices[0]) * (draw.vertices[2 * i + 1] - draw.vertices[1])
                        - (draw.vertices[2 * corners[1] + 1] - draw.vertices[1]) * (draw.vertices[2 * i] - draw.vertices[0]));
                if (area > best) {
                    best = area;
                    corners[2] = i;
                }
            }
            float[] src = new float[6];
            float[] dst = new float[6];
            for (int k = 0; k < 3; k++) {
                src[2 * k] = draw.texCoords[2 * corners[k]] * draw.bitmap.getWidth();
                src[2 * k + 1] = draw.texCoords[2 * corners[k] + 1] * draw.bitmap.getHeight();
                // GL units equal pixels here, with the origin at the view centre and y up. In an
                // 800x600 view at 0, 0 the vertex -100, 50 lands at 300, 250.
                dst[2 * k] = location[0] + view.getWidth() / 2f + draw.vertices[2 * corners[k]];
                dst[2 * k + 1] = location[1] + view.getHeight() / 2f - draw.vertices[2 * corners[k] + 1];
            }
            Matrix matrix = new Matrix();
            // Three point pairs give an affine map.
            matrix.setPolyToPoly(src, 0, dst, 0, 3);
            canvas.drawBitmap(draw.bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        // root.draw painted these views under the pages, so they are drawn again on top.
        int[] above = { net.cynelin.pagecurl.R.id.overlay_container, R.id.navigator, R.id.tabView, R.id.menuView, R.id.overlay };
        for (int id : above) {
            View child = viewer.findViewById(id);
            if (child.getVisibility() == View.VISIBLE) {
                child.getLocationInWindow(location);
                canvas.save();
                // A view draws in its own coordinates, so the canvas is moved to the view's place
                // in the window.
                canvas.translate(location[0], location[1]);
                child.draw(canvas);
                canvas.restore();
            }
        }
        // Relative to the working directory; the target directory must exist.
        File file = new File("target/" + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
