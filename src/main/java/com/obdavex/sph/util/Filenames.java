/*
 * Builds file and folder names for downloaded videos. cleanFilename strips HTML markup and
 * replaces reserved and control characters, trims the result and caps it at 50 characters, and the
 * other name builders end with it. renderTemplate fills placeholders from a VideoMeta record.
 * buildVideoFilename uses that result and falls back to the title and id when the template yields
 * nothing. uniquePath then avoids clashing with existing files, and the remaining helpers format
 * dates, durations and sizes for the placeholders.
 */
package com.obdavex.sph.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

/**
 * 文件名 / 模板渲染工具。
 */
public final class Filenames {

    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
    private static final Pattern HTML_ENTITY = Pattern.compile("&[a-zA-Z0-9#]+;");
    private static final Pattern REPEAT_SEP = Pattern.compile("_+");
    /**
     * Both formatters use hyphens and underscores instead of colons, so their output is already
     * valid in a file name.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private Filenames() {}

    /** 视频元数据 */
    public record VideoMeta(
            String title,
            String videoId,
            String author,
            Duration duration,
            Instant createTime,
            long sizeBytes,
            String sizeText
    ) {}

    /** 清理非法字符，50 字符截断。 */
    public static String cleanFilename(String filename) {
        if (filename == null) filename = "";
        // Order matters: tags are stripped before entities are decoded. A decoded "&lt;" therefore
        // survives as text and then becomes "_" below, e.g. "a&lt;b" → "a<b" → "a_b".
        filename = HTML_TAG.matcher(filename).replaceAll("");
        filename = filename.replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&#39;", "'")
                .replace("&#34;", "\"");
        // Any entity not decoded above is dropped entirely, so "a&hellip;b" becomes "ab".
        filename = HTML_ENTITY.matcher(filename).replaceAll("");

        StringBuilder sb = new StringBuilder(filename.length());
        for (char c : filename.toCharArray()) {
            // Characters reserved on Windows and control characters each become "_", so "a/b:c?"
            // becomes "a_b_c_".
            if ("<>:\"/\\|?*".indexOf(c) >= 0 || c < 32 || c == 127) {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        filename = sb.toString().trim();
        if (filename.isEmpty()) {
            // An empty result falls back to a timestamp name in local time, so a null or tag-only
            // title still yields a usable file name.
            filename = "video_" + DATETIME.format(LocalDateTime.now());
        }
        // The cut counts UTF-16 chars and happens after the fallback, so the timestamp name, at 25
        // chars, is never shortened.
        if (filename.length() > 50) {
            filename = filename.substring(0, 50);
        }
        return filename;
    }

    /** 作者目录名。 */
    public static String cleanFolderName(String folderName) {
        if (folderName == null || folderName.isBlank()) {
            return "未知作者";
        }
        // Trailing dots are removed from the cleaned name, so "Author..." becomes the folder
        // "Author".
        String cleaned = cleanFilename(folderName).replaceAll("\\.+$", "");
        if (cleaned.isBlank()) return "未知作者";
        if (cleaned.length() > 50) {
            cleaned = cleaned.substring(0, 50).replaceAll("\\.+$", "");
        }
        return cleaned;
    }

    /** 确保扩展名。 */
    public static String ensureExtension(String filename, String ext) {
        // The extension may be given with or without its dot, and the comparison ignores case:
        // ("clip.MP4", "mp4") is returned unchanged, while ("clip", "mp4") gives "clip.mp4".
        if (!ext.startsWith(".")) ext = "." + ext;
        if (filename.toLowerCase().endsWith(ext.toLowerCase())) return filename;
        return filename + ext;
    }

    public static String generateVideoFilename(String title, String videoId, boolean includeVideoId) {
        String filename;
        if (title == null || title.isBlank()) {
            // With no title, the id is used in the base name. The contains check below then
            // prevents "video_abc" becoming "video_abc_abc".
            if (includeVideoId && videoId != null && !videoId.isBlank()) {
                filename = "video_" + videoId;
            } else {
                filename = "video";
            }
        } else {
            filename = cleanFilename(title);
        }
        if (includeVideoId && videoId != null && !videoId.isBlank()) {
            if (!filename.contains("_" + videoId)) {
                // The id is appended after cleanFilename has run, so a 50-char title plus "_" and
                // the id can exceed 50 chars.
                filename = filename + "_" + videoId;
            }
        }
        return filename;
    }

    /** 按模板渲染文件名，模板为空时返回空串。 */
    public static String renderTemplate(VideoMeta meta, String template) {
        if (template == null || template.isBlank()) return "";
        // Missing values become empty strings and unknown placeholders stay as literal text. For
        // "{author}_{title}" with a null author and the title "Hi", the result is "_Hi" before the
        // clean-up below.
        String rendered = template
                .replace("{date}", formatDate(meta.createTime()))
                .replace("{datetime}", formatDateTime(meta.createTime()))
                .replace("{author}", nz(meta.author()))
                .replace("{title}", nz(meta.title()))
                .replace("{duration}", formatDuration(meta.duration()))
                .replace("{video_id}", nz(meta.videoId()))
                .replace("{size}", formatSize(meta.sizeBytes(), meta.sizeText()));
        // Runs of underscores left by empty placeholders collapse to one, so "a__b" becomes "a_b".
        rendered = REPEAT_SEP.matcher(rendered.trim()).replaceAll("_");
        // Leading and trailing spaces, underscores, hyphens and dots are stripped, so "_Hi"
        // becomes "Hi". A template whose placeholders are all empty ends up as "", which triggers
        // the fallback in buildVideoFilename.
        rendered = rendered.replaceAll("^[ _\\-.]+|[ _\\-.]+$", "");
        return rendered.isEmpty() ? "" : cleanFilename(rendered);
    }

    /** 优先使用模板，渲染为空时退回默认文件名。 */
    public static String buildVideoFilename(VideoMeta meta, boolean includeVideoId, String template) {
        String rendered = renderTemplate(meta, template);
        if (!rendered.isEmpty()) return rendered;
        return generateVideoFilename(meta.title(), meta.videoId(), includeVideoId);
    }

    /** 目录内重名则追加 (1) (2) ... */
    public static Path uniquePath(Path dir, String filename) {
        Path candidate = dir.resolve(filename);
        if (!Files.exists(candidate)) return candidate;
        String ext = "";
        String base = filename;
        int dot = filename.lastIndexOf('.');
        // dot > 0 keeps a name like ".mp4" whole as the base, so it gets no split extension.
        if (dot > 0) {
            ext = filename.substring(dot);
            base = filename.substring(0, dot);
        }
        // Tries "clip(1).mp4" through "clip(999).mp4", then gives up and uses a timestamp suffix
        // instead.
        for (int i = 1; i < 1000; i++) {
            Path next = dir.resolve(base + "(" + i + ")" + ext);
            if (!Files.exists(next)) return next;
        }
        return dir.resolve(base + "_" + DATETIME.format(LocalDateTime.now()) + ext);
    }

    public static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int idx = -1;
        // Divides by 1024 until the value is below 1024 or the TB unit is reached: 1536 gives 1.5
        // at index 0, which prints "1.50 KB".
        while (value >= 1024 && idx < units.length - 1) {
            value /= 1024;
            idx++;
        }
        return String.format("%.2f %s", value, units[Math.max(idx, 0)]);
    }

    private static String formatDate(Instant instant) {
        if (instant == null) return "";
        // Dates use the JVM's default time zone, so the same instant can render as a different day
        // on another machine.
        return DATE.format(LocalDateTime.ofInstant(instant, ZoneId.systemDefault()));
    }

    private static String formatDateTime(Instant instant) {
        if (instant == null) return "";
        return DATETIME.format(LocalDateTime.ofInstant(instant, ZoneId.systemDefault()));
    }

    private static String formatDuration(Duration duration) {
        if (duration == null || duration.isZero() || duration.isNegative()) return "";
        // Fractional seconds are truncated; for example 3725 s gives "1h2m5s" and 65 s gives
        // "1m5s".
        long total = duration.toSeconds();
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long seconds = total % 60;
        if (hours > 0) return hours + "h" + minutes + "m" + seconds + "s";
        if (minutes > 0) return minutes + "m" + seconds + "s";
        return seconds + "s";
    }

    private static String formatSize(long sizeBytes, String fallback) {
        // A positive byte count wins; otherwise the supplied text is used as given, trimmed.
        if (sizeBytes > 0) return humanSize(sizeBytes);
        return fallback == null ? "" : fallback.trim();
    }

    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }
}
