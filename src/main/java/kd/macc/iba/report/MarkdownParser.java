/*
 * Turns report text into a heading tree, then splits section bodies into list-item and plain-text
 * nodes. parse first asks detectMarkdownFormat whether enough lines look like Markdown. If not,
 * the whole text becomes one non-Markdown node. Otherwise "#" headings are nested under a level-0
 * root using a stack, and the text between headings becomes the content of the heading above it.
 * parseContent is applied to that content later, sending "-" or "*" lines through parseListItem to
 * split out bold runs.
 */
package kd.macc.iba.report;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.macc.iba.report.simpleDTO.ListItemNode;
import kd.macc.iba.report.simpleDTO.MarkdownNode;
import kd.macc.iba.report.simpleDTO.MdBaseNode;
import kd.macc.iba.report.simpleDTO.TextNode;

public class MarkdownParser {
    /**
     * Group 1 is the run of "#" signs, and its length gives the heading level; group 2 is the rest
     * of the line. Because the space is optional, "#Title" also counts as a heading.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("^(#+)\\s*(.*)$");
    /**
     * The comparison is inclusive, so exactly 3 Markdown-like lines out of 10 non-blank lines
     * pass.
     */
    private static final double MARKDOWN_THRESHOLD = 0.3; // 30%行符合特征

    // 核心解析方法（根据内容智能适配到根节点或子节点）
    public static MarkdownNode parse(String inputText) {
        // Both "\n" and "\r\n" endings are split, so no stray "\r" is left in titles or content.
        List<String> lines = Arrays.asList(inputText.split("\\r?\\n"));
        boolean isMarkdown = detectMarkdownFormat(lines);

        if (!isMarkdown) {
            // Level 1 and the false flag tell callers to treat the trimmed text as one plain block
            // with no children.
            return new MarkdownNode("Document", inputText.trim(), 1, false);
        }

        // Level 0 is below every heading level, so the pop loop never removes the root and every
        // heading finds a parent.
        MarkdownNode root = new MarkdownNode("Root", "", 0, true);
        Deque<MarkdownNode> stack = new ArrayDeque<>();
        stack.push(root);

        StringBuilder currentContent = new StringBuilder();
        boolean hasContentBeforeFirstHeader = false;

        for (String line : lines) {
            Matcher headerMatcher = HEADER_PATTERN.matcher(line);

            if (headerMatcher.find()) {
                // 处理内容应该附加到谁身上
                if (currentContent.length() > 0) {
                    // 判断内容应该附加到哪里
                    if (stack.size() == 1 && !hasContentBeforeFirstHeader) {
                        // 根节点且这是第一批内容
                        root.setContent(currentContent.toString().trim());
                        hasContentBeforeFirstHeader = true;
                    } else {
                        // 附加到当前标题节点
                        stack.peek().setContent(currentContent.toString().trim());
                    }
                    currentContent = new StringBuilder();
                }

                String headerMark = headerMatcher.group(1);
                String title = headerMatcher.group(2).trim();
                int level = headerMark.length();
                String newTitle = replaceNumberPrefix(title);
                MarkdownNode newNode = new MarkdownNode(newTitle, "", level, true);

                // 维护标题栈
                while (!stack.isEmpty() && stack.peek().getLevel() >= level) {
                    stack.pop();
                }
                stack.peek().addChild(newNode);
                stack.push(newNode);
            } else if (!line.trim().isEmpty()) {
                currentContent.append(line).append("\n");
            }
        }

        // 处理最后剩余内容
        if (currentContent.length() > 0) {
            // Trailing text goes to the node on top of the stack, which is the root when the input
            // has no headings.
            stack.peek().setContent(currentContent.toString().trim());
        }

        return root;
    }

    /**
     * 解析内容,从内容中识别列表项（含**粗体**）和正文内容
     */
    public static List<MdBaseNode> parseContent(String markdown) {
        List<MdBaseNode> nodes = new ArrayList<>();
        String[] lines = markdown.split("\\r?\\n");

        for (String line : lines) {
            if (line.trim().isEmpty()) continue;

            // Only a "-" in the first column marks a list item. The dash is removed before bold
            // parsing and then restored through setStartSymbol.
            if (line.startsWith("-")) {
                String content = line.substring(1).trim(); // 去掉 '-'
                ListItemNode item = parseListItem(content); // 交给解析器结构化
                item.setStartSymbol("-"); // 设置起始符
                nodes.add(item);
            } else if (line.contains("*")) {
                ListItemNode item = parseListItem(line);
                nodes.add(item);
                //这里可能是标题或者数字总结等
            } else {
                java.util.Arrays.stream(line.split("\\n"))
                        .filter(s -> !s.trim().isEmpty()) // 过滤空行
                        .forEach(t -> {
                            TextNode n = new TextNode(t); // 每行一个节点
                            nodes.add(n);
                        });
                //这里可能是正文内容了
            }
        }

        return nodes;
    }

    private static ListItemNode parseListItem(String content) {
        ListItemNode item = new ListItemNode();
        // The backreference makes a bold run close with the same delimiter it opened with.
        // Example: "a **b** c" yields "a " plain, "b" bold and " c" plain.
        Pattern boldPattern = Pattern.compile("(\\*\\*|__)(.+?)\\1");
        Matcher matcher = boldPattern.matcher(content);

        int lastEnd = 0;
        while (matcher.find()) {
            // 添加普通文本片段
            if (matcher.start() > lastEnd) {
                String plain = content.substring(lastEnd, matcher.start());
                item.addSegment(plain, false);
            }
            // 添加粗体部分
            item.addSegment(matcher.group(2), true);
            lastEnd = matcher.end();
        }
        // Adds the text after the last bold run as one plain segment, or the whole string when
        // nothing matched.
        if (lastEnd < content.length()) {
            item.addSegment(content.substring(lastEnd), false);
        }
        return item;
    }

    // Markdown格式检测
    private static boolean detectMarkdownFormat(List<String> lines) {
        if (lines.isEmpty()) return false;
        int markdownLines = 0;
        int totalLines = 0;
        Pattern inlineMath = Pattern.compile("\\$[^$]+\\$");
        Pattern blockMath = Pattern.compile("\\$\\$[^$]+\\$\\$");
        for (String line : lines) {
            if (line.trim().isEmpty())
                continue;
            totalLines++;
            if (HEADER_PATTERN.matcher(line).find()
                    || line.matches(".*\\*\\*.+\\*\\*.*")
                    || line.matches(".*\\*.+\\*.*")
                    || inlineMath.matcher(line).find()
                    || blockMath.matcher(line).find()
                    || line.matches("^\\s*[-*+]\\s.+") // 列表项
                    || line.matches("^\\s*\\d+\\.\\s.+") //  有序列表
            ) {
                markdownLines++;
            }
        }
        // Input that is entirely blank counts no lines and is treated as plain text, which avoids
        // dividing by zero.
        if (totalLines == 0)
            return false;
        return (double) markdownLines / totalLines >= MARKDOWN_THRESHOLD;
    }

    public static String replaceNumberPrefix(String input) {
        String regex = "^([零一二三四五六七八九十]+)([、.])";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        // Only a prefix at the start of the title is replaced, and the separator is dropped:
        // "三、结论" becomes "(三)结论".
        if (matcher.find()) {
            String numberPart = matcher.group(1);
            String replaced = "(" + numberPart + ")";
            return matcher.replaceFirst(replaced);
        }
        return input;
    }
}
