package de.garberel.lightVision.libs.updaterapi.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps an existing user {@code config.yml} compatible across releases.
 *
 * <p>{@link #upgrade} rewrites the user's file <em>textually</em>: it appends any
 * top-level block the user file lacks, verbatim from the bundled file (comments
 * and all), inserts missing child keys into blocks the user already has, and
 * bumps the {@code version:} key. The user's own bytes are never parsed into
 * objects and re-serialized, so their comments and ordering survive.
 */
public final class ConfigUpgrader {

    private ConfigUpgrader() {
    }

    /** What {@link #upgrade} changed — empty means the file was already current. */
    public record Result(List<String> added, boolean versionBumped, String failure) {
        public boolean changedAnything() {
            return !added.isEmpty() || versionBumped;
        }

        public static Result nothing() {
            return new Result(List.of(), false, null);
        }

        public static Result failed(String why) {
            return new Result(List.of(), false, why);
        }
    }

    /**
     * Upgrades {@code userConfig} in place from the plugin's bundled resource.
     *
     * @param userConfig    the user's config file
     * @param shipped       the bundled {@code config.yml}; closed by this method
     * @param targetVersion the schema version to bump the user file to
     * @return what changed; {@link Result#failed(String)} carries the reason if
     *         anything went wrong
     */
    public static Result upgrade(Path userConfig, InputStream shipped, int targetVersion) {
        // Delegates with an empty skip set, so every missing top-level block except version is
        // eligible for appending.
        return upgrade(userConfig, shipped, targetVersion, Set.of());
    }

    public static Result upgrade(Path userConfig, InputStream shipped, int targetVersion, Set<String> skip) {
        // A null stream, such as a missing bundled resource, is treated as nothing to do rather
        // than as a failure.
        if (shipped == null) {
            return Result.nothing();
        }
        // The try-with-resources closes the caller's stream on every path, including when the read
        // fails.
        try (InputStream in = shipped) {
            return upgrade(userConfig, new String(in.readAllBytes(), StandardCharsets.UTF_8), targetVersion, skip);
        } catch (IOException e) {
            return Result.failed(e.toString());
        }
    }

    /** String-based variant. */
    public static Result upgrade(Path userConfig, String shippedYaml, int targetVersion) {
        return upgrade(userConfig, shippedYaml, targetVersion, Set.of());
    }

    /** As {@link #upgrade(Path, String, int)}, but never adds the named top-level blocks. */
    public static Result upgrade(Path userConfig, String shippedYaml, int targetVersion, Set<String> skip) {
        try {
            // A user file that does not exist yet is left alone; creating it is not this method's
            // job.
            if (!Files.isRegularFile(userConfig)) {
                return Result.nothing();
            }
            String existing = Files.readString(userConfig, StandardCharsets.UTF_8);

            Map<String, String> shippedBlocks = topLevelBlocks(shippedYaml);
            List<String> missing = new ArrayList<>();
            for (String key : shippedBlocks.keySet()) {
                // A skipped key is also absent from missing, so it gets neither appended nor
                // reported.
                if (key.equals("version") || skip.contains(key)) {
                    continue; // the version key is managed below, never appended as a block
                }
                if (!declaresKey(existing, key)) {
                    missing.add(key);
                }
            }

            // Second pass: inside a block the user has, the bundle may have added
            // a child. The child is inserted right after the block's last line,
            // under the user's own indentation, so their layout is kept.
            List<String> addedKeys = new ArrayList<>(missing);
            String merged = mergeMissingChildren(existing, shippedYaml, addedKeys);

            // readVersion falls back to 1 when no version line exists, so a target of 1 on such a
            // file does not count as a bump.
            int current = readVersion(existing);
            boolean needsVersion = current < targetVersion;

            // The early exit needs all three tests: no missing blocks, no version bump and no
            // merged children. Only then is the file left untouched and no backup is written.
            if (missing.isEmpty() && !needsVersion && merged.equals(existing)) {
                return Result.nothing();
            }

            // Back up the original file next to it before rewriting.
            Path backup = userConfig.resolveSibling(userConfig.getFileName() + ".bak");
            // The backup is taken before the write and replaces any earlier backup, so it always
            // holds the file as it stood just before this run.
            Files.copy(userConfig, backup, StandardCopyOption.REPLACE_EXISTING);

            // setVersion runs on the merged text, so the version line is rewritten in place, or
            // prepended when none exists, before any blocks are appended. A file newer than the
            // target keeps its own version.
            StringBuilder out = new StringBuilder(setVersion(merged, Math.max(current, targetVersion)));
            if (!missing.isEmpty()) {
                // The file may lack a final newline; without this the banner's blank lines would
                // start on the last user line.
                if (out.charAt(out.length() - 1) != '\n') {
                    out.append('\n');
                }
                out.append("\n\n# ============================================================\n");
                out.append("#   ADDED BY AN UPDATE\n");
                out.append("#   These blocks were missing from this file and were running on\n");
                out.append("#   built-in defaults. They are appended here with their original\n");
                out.append("#   comments; move them wherever you like.\n");
                out.append("# ============================================================\n");
                for (String key : missing) {
                    out.append('\n').append(shippedBlocks.get(key));
                    // Blocks are stored without a trailing newline, so one is added after each to
                    // keep the next block's blank separator line.
                    if (out.charAt(out.length() - 1) != '\n') {
                        out.append('\n');
                    }
                }
            }

            Files.writeString(userConfig, out.toString(), StandardCharsets.UTF_8);
            return new Result(addedKeys, needsVersion, null);
        } catch (IOException | RuntimeException e) {
            return Result.failed(e.toString());
        }
    }

    /**
     * Splits a YAML document into its top-level blocks: a top-level key line plus
     * the lines that follow it, each key mapped to its raw text (trailing blank
     * and comment lines trimmed). Comments directly above a key belong to its block.
     */
    static Map<String, String> topLevelBlocks(String yaml) {
        Map<String, String> blocks = new LinkedHashMap<>();
        // The limit of -1 keeps trailing empty strings, so a final newline survives the
        // split-and-join round trip.
        String[] lines = yaml.split("\n", -1);
        // Only a key at column 0 starts a block; indented keys, comments and list items stay
        // inside the current block.
        Pattern topLevel = Pattern.compile("^([A-Za-z0-9_-]+):.*$");
        int i = 0;
        while (i < lines.length) {
            Matcher m = topLevel.matcher(lines[i]);
            if (!m.matches()) {
                i++;
                continue;
            }
            String key = m.group(1);
            int start = i;
            // pull the comment lines sitting directly above the key into this block
            while (start > 0 && lines[start - 1].startsWith("#")) {
                start--;
            }
            int end = i + 1;
            while (end < lines.length && !topLevel.matcher(lines[end]).matches()) {
                end++;
            }
            // trim trailing blanks and comments, so the next key's leading
            // comments are not swallowed by this one
            int stop = end;
            // Stopping at i + 1 keeps at least the key line itself. For example, lines "a:", "  x:
            // 1", "", "# note" give the block "a:\n  x: 1".
            while (stop > i + 1 && (lines[stop - 1].isBlank() || lines[stop - 1].startsWith("#"))) {
                stop--;
            }
            // The lines after a later duplicate key replace the earlier ones, because put
            // overwrites; insertion order follows the first occurrence.
            blocks.put(key, String.join("\n", Arrays.copyOfRange(lines, start, stop)));
            i = end;
        }
        return blocks;
    }

    /**
     * Inserts bundled child keys into top-level blocks the user already has,
     * at every depth. A missing child is copied verbatim, whole subtree and
     * comments included, indented to match the surrounding block.
     *
     * @return the user's file with every missing child merged in, or the input
     *         unchanged when it needed nothing
     */
    static String mergeMissingChildren(String userYaml, String shippedYaml, List<String> addedKeys) {
        Map<String, String> shippedBlocks = topLevelBlocks(shippedYaml);
        // The line ending is detected once for the whole file. If any CRLF is present, the whole
        // output is joined with CRLF.
        boolean crlf = userYaml.contains("\r\n");
        String[] raw = userYaml.split("\n", -1);
        List<String> lines = new ArrayList<>(raw.length);
        for (String line : raw) {
            // The carriage returns are removed before matching, so the patterns ending in ".*$"
            // and the isBlank checks behave the same for CRLF files.
            lines.add(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
        }

        // Bottom-up over the top-level blocks the user has, so inserting into one
        // block never shifts the line ranges of the blocks that come earlier.
        List<Map.Entry<String, int[]>> ranges =
                new ArrayList<>(topLevelRanges(lines.toArray(new String[0])).entrySet());
        boolean changed = false;
        // Going bottom-up matters because mergeInto inserts lines into the shared list; a later
        // block's insertions leave earlier start and stop indices valid.
        for (int i = ranges.size() - 1; i >= 0; i--) {
            String shipped = shippedBlocks.get(ranges.get(i).getKey());
            if (shipped != null) {
                int[] range = ranges.get(i).getValue();
                changed |= mergeInto(lines, range[0], range[1],
                        shipped, ranges.get(i).getKey(), addedKeys);
            }
        }
        if (!changed) {
            return userYaml;
        }
        // Output is rejoined only when something changed, so an unchanged file keeps its exact
        // original bytes.
        return String.join(crlf ? "\r\n" : "\n", lines);
    }

    /**
     * Merges the bundle's child blocks into one mapping that already exists,
     * recursing into every nested mapping both sides have in common.
     *
     * <p>{@code start} is the line of the mapping's own {@code key:} line and
     * {@code stop} the line just past its content. A key the bundle adds is
     * copied verbatim, comments and subtree included.
     */
    private static boolean mergeInto(List<String> lines, int start, int stop, String shippedText,
                                     String path, List<String> addedKeys) {
        // Everything up to the first colon is stripped. An empty remainder or a trailing comment
        // means the value is a nested mapping.
        String afterColon = lines.get(start).replaceFirst("^[^:]*:", "").trim();
        if (!afterColon.isEmpty() && !afterColon.startsWith("#")) {
            return false; // a scalar or flow style value, not a mapping of children
        }
        // A list is no mapping either: the fields of its "- " items are not children.
        String shippedBody = withoutHeader(shippedText);
        if (Pattern.compile("\\A(\\s*#.*\\n)*\\s*-(\\s|$)").matcher(shippedBody).find()) {
            return false;
        }

        Map<String, String> want = childBlocks(shippedBody);
        if (want.isEmpty()) {
            return false;
        }

        String userText = String.join("\n", lines.subList(start + 1, stop));
        Map<String, String> have = childBlocks(userText);
        // The ranges are taken before the insertion below. They stay valid because new lines go in
        // at stop, after every child range.
        Map<String, int[]> haveRanges = childRanges(lines, start + 1, stop);

        boolean changed = false;
        // Follow the indentation of the user's file, not the bundle's.
        int targetIndent = have.isEmpty()
                ? indentOf(want.values().iterator().next())
                : indentOf(have.values().iterator().next());

        // insert the children this mapping lacks in the bundle's order, right
        // after its last line
        List<String> add = new ArrayList<>();
        for (Map.Entry<String, String> child : want.entrySet()) {
            if (!have.containsKey(child.getKey())) {
                // The path is dot-joined from the top-level key down, for example "a.b.c".
                addedKeys.add(path + "." + child.getKey());
                add.add(reindent(child.getValue(), targetIndent));
            }
        }
        if (!add.isEmpty()) {
            List<String> block = new ArrayList<>();
            for (String text : add) {
                // Each added child is preceded by one blank line.
                block.add("");
                block.addAll(Arrays.asList(text.split("\n", -1)));
            }
            // Inserting at stop puts the new children after the last real line, ahead of any
            // trailing blank or comment lines that were trimmed from the range.
            lines.addAll(stop, block);
            changed = true;
        }

        // Bottom-up again, so inserting into a later child never moves the
        // range of one before it.
        List<Map.Entry<String, int[]>> existing = new ArrayList<>(haveRanges.entrySet());
        // The recursion covers only children both sides have; a newly added child is copied whole,
        // so it needs no recursion.
        for (int i = existing.size() - 1; i >= 0; i--) {
            String shippedChild = want.get(existing.get(i).getKey());
            if (shippedChild != null) {
                int[] range = existing.get(i).getValue();
                changed |= mergeInto(lines, range[0], range[1],
                        shippedChild, path + "." + existing.get(i).getKey(), addedKeys);
            }
        }
        return changed;
    }

    /** Drops the {@code key:} header line, leaving the bare child block text. */
    private static String withoutHeader(String blockText) {
        String[] all = blockText.split("\n", -1);
        // Unlike the top-level pattern, this accepts indentation, so it also strips the header of
        // a nested child block. Comment lines above the header are dropped with it.
        Pattern key = Pattern.compile("^\\s*[A-Za-z0-9_-]+:.*$");
        for (int i = 0; i < all.length; i++) {
            if (key.matcher(all[i]).matches()) {
                return String.join("\n", Arrays.copyOfRange(all, i + 1, all.length));
            }
        }
        return "";
    }

    /**
     * The child keys directly under the block spanning {@code [from, to)}, each
     * mapped to a line range starting at its key line and excluding trailing
     * blank and comment lines.
     */
    private static Map<String, int[]> childRanges(List<String> lines, int from, int to) {
        Map<String, int[]> ranges = new LinkedHashMap<>();
        // At least one whitespace character is required, so a column-0 key never counts as a
        // child. Tabs count toward the width the same as spaces.
        Pattern child = Pattern.compile("^(\\s+)([A-Za-z0-9_-]+):.*$");
        // The shallowest indented key sets the child depth. Deeper keys stay inside their parent
        // child's range.
        int depth = Integer.MAX_VALUE;
        for (int i = from; i < to; i++) {
            Matcher m = child.matcher(lines.get(i));
            if (m.matches()) {
                depth = Math.min(depth, m.group(1).length());
            }
        }
        if (depth == Integer.MAX_VALUE) {
            return ranges;
        }
        int i = from;
        while (i < to) {
            Matcher m = child.matcher(lines.get(i));
            if (!m.matches() || m.group(1).length() != depth) {
                i++;
                continue;
            }
            int end = i + 1;
            while (end < to) {
                Matcher next = child.matcher(lines.get(end));
                if (next.matches() && next.group(1).length() == depth) {
                    break;
                }
                end++;
            }
            int stop = end;
            while (stop > i + 1
                    && (lines.get(stop - 1).isBlank() || lines.get(stop - 1).strip().startsWith("#"))) {
                stop--;
            }
            ranges.put(m.group(2), new int[]{i, stop});
            // Lines between children that are not keys at depth, including comments, are skipped
            // rather than attached to any range.
            i = end;
        }
        return ranges;
    }

    /**
     * The same top-level framing as {@link #topLevelBlocks}, but as line ranges
     * starting at each key line rather than as joined text.
     */
    static Map<String, int[]> topLevelRanges(String[] lines) {
        Map<String, int[]> ranges = new LinkedHashMap<>();
        Pattern topLevel = Pattern.compile("^([A-Za-z0-9_-]+):.*$");
        int i = 0;
        while (i < lines.length) {
            if (!topLevel.matcher(lines[i]).matches()) {
                i++;
                continue;
            }
            int end = i + 1;
            while (end < lines.length && !topLevel.matcher(lines[end]).matches()) {
                end++;
            }
            int stop = end;
            while (stop > i + 1 && (lines[stop - 1].isBlank()
                    || lines[stop - 1].strip().startsWith("#"))) {
                stop--;
            }
            // The pattern's replaceFirst with "$1" turns the whole matched line into just the key
            // name.
            ranges.put(topLevel.matcher(lines[i]).replaceFirst("$1"), new int[]{i, stop});
            i = end;
        }
        return ranges;
    }

    /**
     * The child keys directly under a mapping's key line, mapped to their raw
     * text — the comment lines above each child included, trailing blanks and
     * comments trimmed.
     *
     * <p>Children are the lines sitting at the one shallowest key indentation
     * inside the block, whatever its width.
     */
    static Map<String, String> childBlocks(String blockText) {
        Map<String, String> children = new LinkedHashMap<>();
        String[] lines = blockText.split("\n", -1);
        Pattern child = Pattern.compile("^(\\s+)([A-Za-z0-9_-]+):.*$");
        int depth = Integer.MAX_VALUE;
        for (String line : lines) {
            Matcher m = child.matcher(line);
            if (m.matches()) {
                depth = Math.min(depth, m.group(1).length());
            }
        }
        if (depth == Integer.MAX_VALUE) {
            return children; // no indented keys, not a mapping of keys
        }
        int i = 0;
        while (i < lines.length) {
            Matcher m = child.matcher(lines[i]);
            if (!m.matches() || m.group(1).length() != depth) {
                i++;
                continue;
            }
            int start = i;
            // Unlike the top level, comments with any indentation count here, and comments above
            // the first child are included.
            while (start > 0 && lines[start - 1].strip().startsWith("#")) {
                start--;
            }
            int end = i + 1;
            while (end < lines.length) {
                Matcher next = child.matcher(lines[end]);
                if (next.matches() && next.group(1).length() == depth) {
                    break;
                }
                end++;
            }
            int stop = end;
            while (stop > i + 1 && (lines[stop - 1].isBlank()
                    || lines[stop - 1].strip().startsWith("#"))) {
                stop--;
            }
            children.put(m.group(2), String.join("\n", Arrays.copyOfRange(lines, start, stop)));
            i = end;
        }
        return children;
    }

    /** Leading spaces of the first real line of {@code text}; the default is two. */
    private static int indentOf(String text) {
        for (String line : text.split("\n", -1)) {
            if (!line.isBlank() && !line.strip().startsWith("#")) {
                // The width counts every leading whitespace character, tabs included, not only
                // spaces.
                return line.length() - line.stripLeading().length();
            }
        }
        // The default of 2 applies when the text holds only blank or comment lines.
        return 2;
    }

    /** Shifts every line of an indented YAML block to start at {@code indent} spaces. */
    private static String reindent(String text, int indent) {
        int shift = indent - indentOf(text);
        if (shift == 0) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (out.length() > 0) {
                out.append('\n');
            }
            if (line.isBlank()) {
                out.append(line);
            } else if (shift > 0) {
                out.append(" ".repeat(shift)).append(line);
            } else {
                // Lines indented less than the shift are stripped only of the whitespace they
                // have, so no content characters are cut.
                int drop = Math.min(-shift, line.length() - line.stripLeading().length());
                out.append(line.substring(drop));
            }
        }
        return out.toString();
    }

    /** True when {@code yaml} declares {@code key} at the top level (indent 0). */
    static boolean declaresKey(String yaml, String key) {
        // The key is quoted, so characters such as "-" or "." are matched literally. MULTILINE
        // makes "^" match at each line start, so only a column-0 declaration counts.
        return Pattern.compile("^" + Pattern.quote(key) + ":", Pattern.MULTILINE).matcher(yaml).find();
    }

    /** Reads the top-level {@code version:} value; defaults to 1. */
    static int readVersion(String yaml) {
        // Only the first column-0 "version:" followed by digits, quoted or not, is read. A
        // non-numeric value falls back to 1.
        Matcher m = Pattern.compile("^version:\\s*[\"']?(\\d+)", Pattern.MULTILINE).matcher(yaml);
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    /** Rewrites (or prepends) the top-level {@code version:} key, leaving comments alone. */
    static String setVersion(String yaml, int version) {
        Matcher m = Pattern.compile("^version:.*$", Pattern.MULTILINE).matcher(yaml);
        if (m.find()) {
            // Whatever its value, quoted or not, only the value is replaced, and the rest of the
            // matched line, including any trailing comment, is dropped. quoteReplacement keeps "$"
            // or "\\" in the replacement from being read as group references.
            return m.replaceFirst(Matcher.quoteReplacement("version: " + version));
        }
        return "version: " + version + "\n" + yaml;
    }
}
