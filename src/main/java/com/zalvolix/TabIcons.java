package com.zalvolix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

/**
 * Server-type identity icons for tabs. A small, fixed catalogue of flat
 * glyphs - six chassis styles (rack, tower, database, cloud, cabinet, blade)
 * plus the named environment tiers (production, staging, DR, dev, test, UAT,
 * sandbox, integration, demo, performance, support) - drawn in the tab's
 * classification colour. "Auto" guesses an icon from the environment name.
 */
final class TabIcons {

    /** Stored value: infer the server type from the environment name. */
    static final String AUTO = "";
    /** Stored value: explicitly no icon (plain coloured dot). */
    static final String NONE = "none";

    /** Chassis glyph: stacked units with slot detail and indicator lights. */
    enum Server { RACK, TOWER, DATABASE, CLOUD, CABINET, BLADE }

    /** One selectable icon: id the config stores, a human name, the server
     *  glyph, an optional badge glyph (drawn on environment tiers), whether it
     *  is an environment tier, and the lowercase tokens used for matching. */
    record Choice(String id, String name, Server server, Icons.Glyph badge,
                  boolean environment, Set<String> keywords) {
    }

    /**
     * Insertion order is the match order in suggest, which returns the first choice with any
     * matching keyword. The environment block runs before the server block, so tiers are always
     * tried first.
     */
    static final Map<String, Choice> CHOICES = new LinkedHashMap<>();

    // -- environment tiers: matched against the environment name.
    // Order decides tie-breaks in auto-detection ("prod" before "dev", etc.).
    static {
        // Staging must stay ahead of prod. "pre-prod" also splits into the words "pre" and "prod",
        // so prod listed first would claim it.
        env("staging", "Staging / Pre-production server", Icons.Glyph.ARROW_UP,
                "staging", "stage", "stg", "preprod", "pre-prod", "preproduction", "pre-production", "prp");
        // DR ahead of prod means "prod-dr" resolves to DR.
        env("dr", "Disaster recovery / Backup server", Icons.Glyph.REFRESH,
                "dr", "disaster", "recovery", "backup", "failover", "bcp");
        env("prod", "Production server", Icons.Glyph.SHIELD,
                "prod", "production", "prd", "live", "prodn");
        env("uat", "UAT / Acceptance server", Icons.Glyph.USER_CHECK,
                "uat", "acceptance", "acc", "preview");
        env("test", "Test / QA server", Icons.Glyph.FLASK,
                "test", "testing", "tst", "qa", "quality", "sit", "alpha", "beta");
        env("dev", "Development server", Icons.Glyph.CODE,
                "dev", "develop", "development", "devel", "dvl");
        env("sandbox", "Sandbox / Lab server", Icons.Glyph.BOX,
                "sandbox", "sbx", "lab", "playground", "poc", "experiment");
        env("demo", "Demo / Training server", Icons.Glyph.PRESENTATION,
                "demo", "training", "train", "sales", "showcase");
        env("perf", "Performance / Load server", Icons.Glyph.BOLT,
                "perf", "performance", "load", "stress");
        env("integration", "Integration server", Icons.Glyph.LINK,
                "int", "integration", "integ");
        env("hotfix", "Hotfix / Support server", Icons.Glyph.WRENCH,
                "hotfix", "support", "maintenance", "ops", "patch");
    }

    // -- plain server-type glyphs.
    static {
        server("rack", "Rack server", Server.RACK);
        server("tower", "Tower server", Server.TOWER);
        server("database", "Database server", Server.DATABASE);
        server("cloud", "Cloud server", Server.CLOUD);
        server("cabinet", "Server cabinet", Server.CABINET);
        server("blade", "Blade server", Server.BLADE);
    }

    /** Old icon ids, remapped to current catalogue ids. */
    private static final Map<String, String> RENAMED = Map.ofEntries(
            Map.entry("code", "dev"), Map.entry("flask", "test"),
            Map.entry("rocket", "staging"), Map.entry("shield", "prod"),
            Map.entry("bolt", "perf"), Map.entry("wrench", "hotfix"),
            Map.entry("server", "rack"), Map.entry("terminal", "rack"));

    private static void env(String id, String name, Icons.Glyph badge, String... kw) {
        // Set.of throws on a repeated or null keyword, so each call's keywords must be distinct.
        // Every tier draws the rack chassis under its badge.
        CHOICES.put(id, new Choice(id, name, Server.RACK, badge, true, Set.of(kw)));
    }

    private static void server(String id, String name, Server glyph) {
        // An empty keyword set means suggest never returns these. They are reachable only through
        // a stored id.
        CHOICES.put(id, new Choice(id, name, glyph, null, false, Set.of()));
    }

    private TabIcons() {
    }

    /** The id to store, or {@link #AUTO} unless it is known (old ids map to new). */
    static String normalize(String id) {
        // Only one rename step is applied. A rename target that is not in CHOICES ends up as AUTO.
        String mapped = id == null ? "" : RENAMED.getOrDefault(id, id);
        return isKnown(mapped) ? mapped : AUTO;
    }

    /** Whether an id is a valid storable value (auto, none, or a catalogue id). */
    static boolean isKnown(String id) {
        return id != null && (AUTO.equals(id) || NONE.equals(id) || CHOICES.containsKey(id));
    }

    /** Icon guess from a free-text name. Plain keywords must match a whole
     *  word (trailing digits ignored); hyphenated keywords match as
     *  substrings. Returns null when nothing matches. */
    static Choice suggest(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>();
        // Splitting a name that starts with a separator yields a leading empty token, hence the
        // isEmpty check.
        for (String w : lower.split("[^a-z0-9]+")) {
            if (!w.isEmpty()) {
                // Trailing digits are dropped so "prod2" matches "prod". An all-digit word becomes
                // empty and matches no keyword.
                words.add(w.replaceAll("\\d+$", ""));
            }
        }
        // "Pre Prod" becomes "pre-prod", and "pre_production" becomes "pre-production".
        String run = lower.replaceAll("[^a-z0-9]+", "-"); // lowercase, digits kept
        // Set.of iteration order is unspecified, but any keyword of one choice returns that same
        // choice, so only the catalogue order matters.
        for (Choice c : CHOICES.values()) {
            for (String kw : c.keywords()) {
                if (kw.contains("-")) { // hyphenated keyword: substring match
                    // The second test catches run-together spellings: "PreProd" becomes "preprod",
                    // which contains "preprod". Both tests are substring checks, so the keyword
                    // may sit inside a longer word.
                    if (run.contains(kw) || lower.replace(" ", "").contains(kw.replace("-", ""))) {
                        return c;
                    }
                } else if (words.contains(kw)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The icon a tab effectively wears: null when set to none, the configured
     *  id when it is in the catalogue, else a guess from the environment name. */
    static Choice resolve(AppConfig.Environment env) {
        // The none check comes before the lookup. Ids not in CHOICES, including AUTO and
        // un-normalized old ids, fall through to the guess.
        if (NONE.equals(env.icon)) {
            return null;
        }
        Choice pinned = CHOICES.get(env.icon);
        // The guess may be null, which callers draw as a dot.
        return pinned != null ? pinned : suggest(env.name);
    }

    /** The icon for a tab: the chosen chassis, or the solid colour dot when
     *  icons are off or the type cannot be determined. */
    static Icon forTab(AppConfig.Environment env, int iconPx, int dotPx) {
        Color color = SettingsUI.parseColor(env.color);
        Choice chassis = resolve(env);
        // The dot uses iconPx as its canvas, so dot and chassis tabs take the same width.
        return chassis != null ? new ServerIcon(chassis, color, iconPx)
                : new DotIcon(color, dotPx, iconPx);
    }

    /** A chassis icon by id, or a colour dot when the id is unknown. */
    static Icon badge(String id, Color color, int size) {
        Choice choice = CHOICES.get(id);
        // The dot diameter is half the size, with a minimum of 8: size 24 gives 12, size 10 gives
        // 8. Below 8, the canvas grows to 8.
        return choice == null ? new DotIcon(color, Math.max(8, size / 2), size)
                : new ServerIcon(choice, color, size);
    }

    /**
     * The chassis glyph itself, drawn on a 32x32 canvas and scaled to the
     * requested size. Each chassis paints itself on the 32x32 grid via a shared
     * primitive vocabulary (layered body fill, slot, indicator light, frame)
     * plus one shape per style. The environment badge, if any, is painted on
     * top in the same scaled space.
     */
    static final class ServerIcon implements Icon {
        /**
         * All glyph coordinates are in these 32 units. At size 16 the scale is 0.5.
         */
        private static final double VB = 32; // logical design canvas

        private final Choice choice;
        private final Color color;
        private final int size; // requested render size (px)

        ServerIcon(Choice choice, Color color, int size) {
            this.choice = choice;
            this.color = color;
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Work on a copy so the transform, stroke and colour set below never reach the
            // caller's Graphics. It is disposed even if painting throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                g2.translate(x, y);
                // Stroke widths scale too: the 1.1 outline is 0.55 px at size 16.
                g2.scale(size / VB, size / VB);
                Palette p = new Palette(color);
                switch (choice.server()) {
                    case RACK -> rack(g2, p);
                    case TOWER -> tower(g2, p);
                    case DATABASE -> database(g2, p);
                    case CLOUD -> cloud(g2, p);
                    case CABINET -> cabinet(g2, p);
                    case BLADE -> blade(g2, p);
                    // Any constant without its own case falls back to the rack glyph.
                    default -> rack(g2, p);
                }
                // The badge is painted after the chassis so it overlaps it.
                if (choice.badge() != null) {
                    forBadge(g2, p, choice.badge());
                }
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }

    /** Glyph paint set derived once from the tab colour. */
    private static final class Palette {
        final Color body;  // main chassis fill (the tab colour)
        final Color edge;  // dark outline
        final Color face;  // lighter mid tone
        final Color slot;  // slot / detail line
        final Color light; // indicator light
        final Color frame; // outer bezel / casing

        Palette(Color base) {
            body = base;
            edge = shade(base, 0.66);
            frame = shade(base, 0.50);
            face = tint(base, 0.32);
            slot = shade(base, 0.48);
            // Green must beat both red and blue by more than 30. For example, (34,197,94)
            // qualifies and gets a white light, because the green light would vanish on a green
            // body.
            boolean greenish = base.getGreen() > base.getRed() + 30 && base.getGreen() > base.getBlue() + 30;
            light = greenish ? Color.WHITE : new Color(0x4ade80);
        }

        private static Color shade(Color c, double f) {
            // Channels are scaled and truncated, and the result is opaque: (200,100,50) at 0.5
            // gives (100,50,25).
            return new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f));
        }

        private static Color tint(Color c, double f) {
            // Moves each channel toward 255: red 100 at 0.32 gives 100 + 155 × 0.32 = 149.6,
            // truncated to 149.
            return new Color(
                    (int) (c.getRed() + (255 - c.getRed()) * f),
                    (int) (c.getGreen() + (255 - c.getGreen()) * f),
                    (int) (c.getBlue() + (255 - c.getBlue()) * f));
        }
    }

    /** Fill a shape, outlined when an outline colour is given. */
    private static void fill(Graphics2D g, Shape shape, Color fillColor, Color outline) {
        g.setColor(fillColor);
        g.fill(shape);
        if (outline != null) {
            g.setColor(outline);
            // The colour and stroke are left set on g, so later draws that need a different stroke
            // set their own.
            g.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(shape);
        }
    }

    private static Shape rr(double x, double y, double w, double h, double a) {
        return new RoundRectangle2D.Double(x, y, w, h, a, a);
    }

    private static Shape dot(double cx, double cy, double r) {
        return new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2);
    }

    /** Three stacked 1U rack units: body, recessed vent slot, indicator light
     *  and a second light in the face tone. */
    private static void rack(Graphics2D g, Palette p) {
        for (int i = 0; i < 3; i++) {
            // Units are 9 apart and 7.6 tall, leaving 1.4 gaps. The last unit ends at 28.6.
            double y = 3 + i * 9;
            fill(g, rr(3, y, 26, 7.6, 3), p.body, p.edge);
            fill(g, rr(5.2, y + 2.4, 12, 2.8, 1.6), p.slot, null);
            fill(g, dot(21.4, y + 3.8, 1.35), p.light, null);
            fill(g, dot(25, y + 3.8, 1.35), p.face, null);
        }
    }

    /** Full tower case: body with recessed drive bays, light, power ring. */
    private static void tower(Graphics2D g, Palette p) {
        fill(g, rr(7.5, 1.8, 17, 28.4, 5), p.body, p.edge);
        fill(g, rr(10.3, 4.4, 11.4, 23.2, 3), p.face, null);
        for (int i = 0; i < 3; i++) {
            fill(g, rr(12, 6.8 + i * 4.2, 8, 2.4, 1.4), p.slot, null);
        }
        fill(g, dot(16, 20.6, 1), p.light, null);
        g.setColor(p.slot); // power button ring
        g.setStroke(new BasicStroke(1.4f));
        g.draw(dot(16, 24.4, 2.1));
    }

    /** Database stack: three cylinder slabs, drawn bottom to top. */
    private static void database(Graphics2D g, Palette p) {
        // Painting bottom to top lets each upper slab cover the top ellipse of the one below. Only
        // the topmost (i = 0) gets the lighter lid.
        for (int i = 2; i >= 0; i--) {
            // The tops are 3, 11.6 and 20.2, and the lowest slab ends at 31.8, inside the canvas.
            double top = 3 + i * 8.6;
            Area slab = new Area(new Rectangle2D.Double(5, top + 3, 22, 5.6));
            slab.add(new Area(new Ellipse2D.Double(5, top + 5.6, 22, 6)));
            fill(g, slab, p.body, p.edge);
            fill(g, new Ellipse2D.Double(5, top, 22, 6), i == 0 ? p.face : p.body, p.edge);
            fill(g, dot(22, top + 8.6, 1.2), p.light, null);
        }
    }

    /** Puffy cloud outline holding two 1U servers. */
    private static void cloud(Graphics2D g, Palette p) {
        Area puff = new Area(new Ellipse2D.Double(2, 11, 12, 12));
        puff.add(new Area(new Ellipse2D.Double(8, 4, 15, 15)));
        puff.add(new Area(new Ellipse2D.Double(18, 10, 12, 12)));
        puff.add(new Area(rr(6, 15, 20, 9.5, 4)));
        fill(g, puff, p.face, p.edge);
        for (int i = 0; i < 2; i++) {
            double y = 12.2 + i * 5.6;
            fill(g, rr(9.5, y, 13, 4.4, 2), p.body, p.edge);
            fill(g, dot(19.6, y + 2.2, 0.95), p.light, null);
        }
    }

    /** Enclosed cabinet: rounded casing with a stack of shelves. */
    private static void cabinet(Graphics2D g, Palette p) {
        fill(g, rr(6.5, 1.5, 19, 29, 3.4), p.frame, p.edge);
        for (int i = 0; i < 6; i++) {
            // Six shelves 4.3 apart end at 28.7, inside the casing's bottom at 30.5.
            double y = 4 + i * 4.3;
            fill(g, rr(9, y, 14, 3.2, 1.2), p.body, null);
            fill(g, dot(20.4, y + 1.6, 0.85), p.light, null);
        }
    }

    /** Blade chassis: one enclosure holding a row of slim blades. */
    private static void blade(Graphics2D g, Palette p) {
        fill(g, rr(2.5, 6, 27, 20, 3.4), p.frame, p.edge);
        for (int b = 0; b < 6; b++) {
            // Blades start at x 5 through 24; the last ends at 27, inside the frame edge at 29.5.
            double x = 5 + b * 3.8;
            fill(g, rr(x, 8.4, 3, 15.2, 1.2), p.body, null);
            fill(g, dot(x + 1.5, 10.6, 0.75), p.light, null);
        }
    }

    /** Environment badge: a white disc in the bottom-right corner with the glyph on it. */
    private static void forBadge(Graphics2D g, Palette p, Icons.Glyph glyph) {
        // The disc spans 17.1 to 31.9. The 11-unit glyph placed at 19 is centred on the disc at
        // 24.5, in the same scaled space.
        Shape disc = dot(24.5, 24.5, 7.4);
        g.setColor(Color.WHITE);
        g.fill(disc);
        g.setColor(p.edge);
        g.setStroke(new BasicStroke(1.3f));
        g.draw(disc);
        // Dark glyph on the white disc.
        Icons.of(glyph, 11, p.frame).paintIcon(null, g, 19, 19);
    }

    /** A solid coloured dot - the "no server icons" default and fallback. The
     *  canvas is at least the requested size so it centres with chassis icons;
     *  small dots keep blank room around them. */
    static final class DotIcon implements Icon {
        private final Color color;
        private final int size;
        private final int box;

        DotIcon(Color color, int dotPx, int canvasPx) {
            this.color = color;
            this.size = dotPx;
            // The canvas is never smaller than the dot.
            this.box = Math.max(dotPx, canvasPx);
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(color);
                // Integer division leaves an odd remainder on the bottom-right: box 16 with dot 9
                // gives an offset of 3.
                int off = (box - size) / 2;
                g2.fillOval(x + off, y + off, size, size);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return box;
        }

        @Override
        public int getIconHeight() {
            return box;
        }
    }
}
