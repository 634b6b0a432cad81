package com.zalvolix;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * Company brand assets and content: the horizontal logo, the symbol alone,
 * and the texts shown about the company.
 */
final class CompanyBrand {

    static final String NAME      = "Brightfold Studio";
    static final String SLOGAN    = "Beyond Eternal";
    static final String WEBSITE   = "https://brightfold.example";
    static final String WEBSITE_LABEL = "brightfold.example";
    static final String EMAIL     = "support@brightfold.example";

    static final String ABOUT =
            "Brightfold Studio is a software company building simple, private and "
          + "dependable products for everyday life. We design, build and "
          + "support our products ourselves: mobile apps for remembering the "
          + "occasions that matter and keeping personal information safe, and "
          + "tools like RackHatch that make technical work simpler.";

    /** What the company stands for. */
    static final String[][] PRINCIPLES = {
            { "Simple",    "Easy to understand and use, without unnecessary steps or clutter." },
            { "Private",   "Respects your privacy and does not collect data it does not need." },
            { "Reliable",  "Does its job quietly and dependably, every time." },
            { "Human",     "Built around real-world needs, not features for their own sake." }
    };

    private CompanyBrand() {}

    /**
     * The horizontal logo at the given height; {@code dark} picks the dark
     * variant of the artwork.
     */
    static Icon logo(int height, boolean dark) {
        return new ScaledIcon(dark ? "jesora-logo-dark.png" : "jesora-logo.png", height);
    }

    /** The symbol alone, at the given height. */
    static Icon symbol(int height) {
        return new ScaledIcon("jesora-symbol.png", height);
    }

    /**
     * Keyed by resource name. HashMap.computeIfAbsent stores nothing when the loader returns null,
     * so a missing or unreadable image is looked up again on each call.
     */
    private static final Map<String, BufferedImage> SOURCES = new HashMap<>();

    /**
     * Synchronized because the HashMap is not thread-safe and icons may be built off the painting
     * thread.
     */
    private static synchronized BufferedImage source(String name) {
        return SOURCES.computeIfAbsent(name, n -> {
            try (InputStream in = CompanyBrand.class.getResourceAsStream("/images/" + n)) {
                return in == null ? null : ImageIO.read(in);
            } catch (Exception e) {
                return null;
            }
        });
    }

    /**
     * An icon that keeps the artwork's aspect and scales it to the height
     * asked for. It is rendered at the graphics' own scale, cached per pixel
     * height, and scaled down in halvings so no single step throws detail away.
     */
    private static final class ScaledIcon implements Icon {

        private final String name;
        private final int height;
        private final int width;
        private final Map<Integer, BufferedImage> cache = new HashMap<>();

        ScaledIcon(String name, int height) {
            this.name = name;
            this.height = height;
            BufferedImage image = source(name);
            // Width keeps the artwork's aspect. For example, a 400x100 image asked for at height
            // 24 gives width 96. Without an image the icon is a height-by-height square that
            // paints nothing.
            this.width = image == null
                    ? height
                    : Math.round(height * (float) image.getWidth() / image.getHeight());
        }

        @Override public int getIconWidth()  { return width; }
        @Override public int getIconHeight() { return height; }

        @Override
        public void paintIcon(Component c, Graphics graphics, int x, int y) {
            BufferedImage image = source(name);
            if (image == null) return;
            // A copy, so the hints set below and the dispose do not leak into the caller's
            // Graphics.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                // Render at the screen's own scale so a HiDPI display gets real
                // pixels, not an upscaled raster.
                double scale = Math.max(1, Math.abs(g.getTransform().getScaleY()));
                int targetHeight = (int) Math.round(height * scale);

                // One raster per device height, so moving between screens of different scale adds
                // entries rather than replacing them.
                BufferedImage scaled = cache.computeIfAbsent(targetHeight,
                        h -> downscale(image, h));

                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                // Drawn at the logical size; the graphics transform maps the larger raster back
                // onto real device pixels.
                g.drawImage(scaled, x, y, width, height, null);
            } finally {
                g.dispose();
            }
        }

        /** Halving steps keep every stroke detail a single pass cannot. */
        private static BufferedImage downscale(BufferedImage image, int targetHeight) {
            // Both targets are clamped per axis below, and the loop stops only when both reach
            // theirs. Going from 1000 high to 36 takes the steps 500, 250, 125, 62, 36.
            int targetWidth = Math.max(1, Math.round(
                    targetHeight * (float) image.getWidth() / image.getHeight()));
            BufferedImage current = image;
            int w = image.getWidth();
            int h = image.getHeight();
            // do-while always makes at least one pass. A source already smaller than the target is
            // drawn once, straight at the target size.
            do {
                w = Math.max(targetWidth, w / 2);
                h = Math.max(targetHeight, h / 2);
                // ARGB keeps the artwork's transparency through every step.
                BufferedImage next = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = next.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(current, 0, 0, w, h, null);
                g.dispose();
                current = next;
            } while (w > targetWidth || h > targetHeight);
            return current;
        }
    }
}
