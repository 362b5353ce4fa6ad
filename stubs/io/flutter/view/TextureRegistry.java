// Stand-in for the host engine's texture registry (the engine isn't served): each entry is a
// SurfaceTexture under a new id, that the engine would draw.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public class TextureRegistry {
  private long nextId;

  public SurfaceTextureEntry createSurfaceTexture() {
    return new SurfaceTextureEntry(nextId++, new SurfaceTexture(0));
  }

  public static final class SurfaceTextureEntry {
    private final long id;
    private final SurfaceTexture surfaceTexture;

    SurfaceTextureEntry(long id, SurfaceTexture surfaceTexture) {
      this.id = id;
      this.surfaceTexture = surfaceTexture;
    }

    public long id() {
      return id;
    }

    public SurfaceTexture surfaceTexture() {
      return surfaceTexture;
    }

    public void release() {
      surfaceTexture.release();
    }
  }
}
