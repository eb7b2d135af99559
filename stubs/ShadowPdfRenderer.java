/*
 * Stand-in for Android's PDF renderer (stubs/): Robolectric has no native PDF library, so this
 * shadow of android.graphics.pdf.PdfRenderer and its Page hands the work on to Apache PDFBox and
 * copies the rendered pixels into the app's Bitmap. Registered for tests and the start command in
 * robolectric.properties.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  private PDDocument document;
  private ParcelFileDescriptor input;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    this.input = input;
    try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
      document = Loader.loadPDF(in.readAllBytes());
    }
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
    input.close();
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private PDDocument document;
    private int index;
    private PDRectangle box;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int index) {
      this.document = ((ShadowPdfRenderer) Shadow.extract(owner)).document;
      this.index = index;
      this.box = document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getWidth() {
      return Math.round(box.getWidth());
    }

    @Implementation
    protected int getHeight() {
      return Math.round(box.getHeight());
    }

    /** Renders the whole page scaled to the bitmap; a clip or transform given is not applied. */
    @Implementation
    protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
      BufferedImage image;
      try {
        image = new PDFRenderer(document).renderImage(index, bitmap.getWidth() / box.getWidth());
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      int w = Math.min(bitmap.getWidth(), image.getWidth());
      int h = Math.min(bitmap.getHeight(), image.getHeight());
      int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
      bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {}
  }
}
