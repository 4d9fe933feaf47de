/*
 * Checks the OCR engine end to end with a small model loaded from test resources. A 2x2 black PNG
 * is recognized against a target text, and the test expects one candidate with its confidence, the
 * log of that confidence as the best score, and the mean per-token log probability of the target
 * as its score. A second case expects loading from an empty folder to fail with an exception
 * naming the missing encoder file.
 */
package app.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the tiny model in resources app/ocr/model, which make_model.py beside it describes. */
@RunWith(RobolectricTestRunner.class)
public class TrocrEngineTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recognizesTheImageAndScoresTheTarget() throws Exception {
        BufferedImage black = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(black, "png", png);
        // getResource resolves "model" relative to this class's package, so the model folder must
        // sit beside the test under app/ocr on the class path.
        File dir = new File(getClass().getResource("model").toURI());

        TrocrEngine engine = TrocrEngine.Companion.fromDirectory(dir);
        try {
            TrocrEngine.Result result = engine.recognize(png.toByteArray(), "hi hi");
            assertEquals(1, result.getCandidates().size());
            assertEquals("hi there", result.getCandidates().get(0).getText());
            assertEquals(0.9, result.getCandidates().get(0).getConfidence(), 1e-5);
            // The best score is the natural log of the 0.9 confidence, a log probability rather
            // than the raw value.
            assertEquals(Math.log(0.9), result.getBestScore(), 1e-5);
            // "hi hi" is [4, 4]: 4 after the start token scores 0.9, 4 after 4 scores 0.1 / 7.
            assertEquals((Math.log(0.9) + Math.log(0.1 / 7)) / 2, result.getTargetScore(), 1e-5);
        } finally {
            // close runs in finally, so the engine is released even when an assertion above fails.
            engine.close();
        }
    }

    @Test
    public void aMissingModelFileFailsTheLoad() throws Exception {
        try {
            TrocrEngine.Companion.fromDirectory(folder.newFolder());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("missing model file: encoder_model_quantized.onnx", e.getMessage());
        }
    }
}
