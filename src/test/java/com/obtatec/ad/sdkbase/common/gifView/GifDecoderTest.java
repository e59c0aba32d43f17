/*
 * Tests GifDecoder against a GIF written at test time with the JDK ImageIO writer, and against
 * bytes that are not a GIF. The first test runs the decoder on the test thread, records every
 * GifAction callback, then walks the frame chain through next() to check delays, size and pixel
 * colours. The second checks that a bad header produces a single failed report and no frames.
 */
package com.obtatec.ad.sdkbase.common.gifView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android Bitmap that decoded frames are read from with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

    /** A 40x30 GIF: frame 1 red for 0.5 s, frame 2 blue with a green 10x10 square at (20,10) for 0.7 s. */
    private static byte[] twoFrameGif() throws Exception {
        // Headless mode lets the AWT image classes run without a display.
        System.setProperty("java.awt.headless", "true");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            // Sequence writing puts both frames into one animated GIF file.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < 2; i++) {
                BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 30; y++) {
                    for (int x = 0; x < 40; x++) {
                        boolean square = i == 1 && x >= 20 && x < 30 && y >= 10 && y < 20;
                        // The solid colours give each frame distinct pixels to check; the green
                        // square exists only in frame 2, at x 20–29 and y 10–19.
                        image.setRGB(x, y, i == 0 ? 0xff0000 : square ? 0x00ff00 : 0x0000ff);
                    }
                }
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                // delayTime in the writer's native metadata is in hundredths of a second, so 50
                // and 70 should decode to the 500 ms and 700 ms asserted below.
                IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                gce.setAttribute("delayTime", i == 0 ? "50" : "70");
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, meta), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }

    @Test
    public void twoFramesDecodeIntoTheChainWithTheirDelays() throws Exception {
        final List<Integer> reports = new ArrayList<>();
        GifDecoder decoder = new GifDecoder(twoFrameGif(), new GifAction() {
            @Override
            public void onOOM(byte[] b) {
                reports.add(-99);
            }

            @Override
            public void parseOk(boolean parseStatus, int frameIndex) {
                // A failure is recorded as -100 so it cannot be mistaken for a frame index.
                reports.add(parseStatus ? frameIndex : -100);
            }
        });
        // run() is called directly on this thread, so every callback has fired before the
        // assertions.
        decoder.run();

        // Frames 1 and 2 are reported as they are parsed, then a final success arrives with index
        // -1.
        assertEquals(List.of(1, 2, -1), reports);
        assertEquals(2, decoder.getFrameCount());
        // The first next() yields the head of the chain; frames link through mNextFrame, and the
        // last link is null.
        GifFrame first = decoder.next();
        GifFrame second = first.mNextFrame;
        assertNull(second.mNextFrame);
        assertEquals(500, first.mDelay);
        assertEquals(700, second.mDelay);
        // After next(), getImage returns the image of the frame that next() just returned.
        assertSame(first.mImage, decoder.getImage());
        assertEquals(40, first.mImage.getWidth());
        assertEquals(30, first.mImage.getHeight());
        // Pixels are opaque ARGB: red everywhere in frame 1; in frame 2, blue at (5,5) and green
        // inside the square at (25,15).
        assertEquals(0xffff0000, first.mImage.getPixel(5, 5));
        assertEquals(0xff0000ff, second.mImage.getPixel(5, 5));
        assertEquals(0xff00ff00, second.mImage.getPixel(25, 15));
        // playing goes round the chain
        assertSame(second, decoder.next());
        assertSame(first, decoder.next());
    }

    @Test
    public void bytesThatAreNoGifFail() {
        final List<Boolean> reports = new ArrayList<>();
        // Readable bytes without a GIF header, so parsing fails at the start.
        GifDecoder decoder = new GifDecoder("PNG-not-a-gif".getBytes(), new GifAction() {
            @Override
            public void onOOM(byte[] b) {
                reports.add(null);
            }

            @Override
            public void parseOk(boolean parseStatus, int frameIndex) {
                reports.add(parseStatus);
            }
        });
        decoder.run();
        // Exactly one parseOk(false) and no onOOM call.
        assertEquals(List.of(false), reports);
        // After a failed parse there are no frames, so the count is 0 and next() returns null.
        assertTrue(decoder.getFrameCount() == 0 && decoder.next() == null);
    }
}
