/*
 * Draws the mile chart on the GL thread. The base ring is drawn full, then the fill ring over
 * currentMile / chartMaxMile, capped at 1. Each frame advances currentMile by at least one toward
 * targetMile, so the fill grows over several frames. onSurfaceChanged fits a square viewport and
 * posts that size to contentView on its UI thread.
 */
package app.member.core.lib.view;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.velnebex.passport.android.view.InnerPieChartContentView;

/**
 * Draws the mile pie chart on its GL surface: a ring in baseColor with the share
 * currentMile / chartMaxMile filled in fillColor clockwise from the top. Each frame counts
 * currentMile up by stepCount until it reaches targetMile; it stays -1 until the first frame. The
 * centre content view is sized to the chart.
 */
public class PieChartRenderer implements GLSurfaceView.Renderer {

    /**
     * The full circle uses 120 quads of 3 degrees; a partial ring uses proportionally fewer.
     */
    static final int SEGMENTS = 120;
    static final float INNER_RADIUS = 0.84f;

    public final InnerPieChartContentView contentView;
    /**
     * RGBA in 0..1; drawRing uses alpha 1 when only three values are given.
     */
    public float[] baseColor = {0.858f, 0.858f, 0.858f, 1.0f};
    public float[] fillColor = {0.858f, 0.858f, 0.858f, 1.0f};
    /**
     * Written on the GL thread each frame; volatile makes the new value visible to other threads.
     */
    public volatile long currentMile = -1;
    public long offset;
    public long chartMaxMile;
    public long targetMile;
    public boolean hasOffset = true;
    public int stepCount = 1;

    /**
     * 121 outer/inner vertex pairs of two floats each, 4 bytes per float, give 1936 bytes. That is
     * exactly enough for the full ring, since share never exceeds 1.
     */
    final FloatBuffer vertices = ByteBuffer.allocateDirect((SEGMENTS + 1) * 2 * 2 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    public PieChartRenderer(InnerPieChartContentView contentView) {
        this.contentView = contentView;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Transparent clear, so the views behind the surface show outside the ring.
        gl.glClearColor(0f, 0f, 0f, 0f);
        // Enabled once per surface, because glDrawArrays reads the vertex pointer set in drawRing.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        final int size = Math.min(width, height);
        // A 1080x800 surface gives an 800-pixel square at x 140, y 0, so the unit-circle ring
        // stays round and centred.
        gl.glViewport((width - size) / 2, (height - size) / 2, size, size);
        if (contentView != null) {
            // Posted because the renderer runs on the GL thread, while views must be changed on
            // their own thread.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    contentView.setViewSize(size);
                    contentView.requestLayout();
                }
            });
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // From -1 the first frame shows 0. With stepCount 10 and target 55 the values go 10, 20
        // ... 50, 55, then stay at 55. A target set below the current value drops to it at once.
        currentMile = currentMile < 0 ? 0 : Math.min(targetMile, currentMile + Math.max(1, stepCount));
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        drawRing(gl, 1f, baseColor);
        // Skipped when chartMaxMile is 0 or less, which also avoids dividing by zero.
        if (chartMaxMile > 0) drawRing(gl, Math.min(1f, (float) currentMile / chartMaxMile), fillColor);
    }

    /**
     * Draws the ring from the top, clockwise over share (0..1) of the circle.
     */
    void drawRing(GL10 gl, float share, float[] color) {
        // Share 0.25 gives 30 steps over a quarter circle; share 0 still gives 1 step, but both
        // vertices coincide, so nothing visible is drawn.
        int steps = Math.max(1, Math.round(SEGMENTS * share));
        vertices.clear();
        for (int i = 0; i <= steps; i++) {
            // Starts at pi/2, the top, and decreases, which turns clockwise; at share 0.25 the
            // last angle is 0, the right side.
            double angle = Math.PI / 2 - 2 * Math.PI * share * i / steps;
            float x = (float) Math.cos(angle);
            float y = (float) Math.sin(angle);
            // Outer and inner points alternate, so the triangle strip fills the band between
            // radius 1 and 0.84.
            vertices.put(x).put(y).put(x * INNER_RADIUS).put(y * INNER_RADIUS);
        }
        // Rewound after the puts, so glVertexPointer reads from the first float.
        vertices.position(0);
        gl.glColor4f(color[0], color[1], color[2], color.length > 3 ? color[3] : 1f);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, (steps + 1) * 2);
    }
}
