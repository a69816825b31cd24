/*
 * Checks that BitmapBytesTranscoder turns a Glide bitmap resource into encoded bytes that
 * BitmapFactory decodes back to the original dimensions.
 */
package app.transcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapBytesTranscoderTest {
  @Test
  public void bytesDecodeBackToSameSize() {
    // Unequal sides of 7 and 5 make a swapped width and height fail.
    Bitmap bitmap = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
    // BitmapPoolAdapter is Glide's pool that keeps nothing. PNG at quality 100 is lossless, so the
    // size must survive the round trip.
    byte[] bytes = new BitmapBytesTranscoder(Bitmap.CompressFormat.PNG, 100)
        .transcode(BitmapResource.obtain(bitmap, new BitmapPoolAdapter()), new Options()).get();
    Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    assertEquals(7, decoded.getWidth());
    assertEquals(5, decoded.getHeight());
  }
}
