/*
 * Converts a report JSON object into a ReportData tree of sections for document output. Each entry
 * of the "data" array becomes a top-level section titled with a Chinese ordinal from
 * toChineseLowercase followed by the entry's user value. The robot part supplies an optional
 * base64 image and a body. Plain text becomes one paragraph. Markdown is parsed by MarkdownParser;
 * its headings become nested subsections through parseMarkdownSection, and the text before the
 * first heading (all of it when there is none) becomes content nodes on the section itself.
 */
package kd.macc.iba.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.report.simpleDTO.MarkdownNode;
import kd.macc.iba.report.simpleDTO.MdBaseNode;
import kd.macc.iba.report.simpleDTO.ParagraphDTO;
import kd.macc.iba.report.simpleDTO.ReportData;
import kd.macc.iba.report.simpleDTO.SectionDTO;

public class ReportParser {
    /**
     * Indexed by digit value.
     */
    private static final String[] CN_NUMBERS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    /**
     * Indexed by digit position from the right (ones, tens, hundreds, thousands), which limits
     * conversion to four digits.
     */
    private static final String[] CN_UNITS = {"", "十", "百", "千"};

    //==== public methods ====
    public static ReportData parseToSimpleDTO(JSONObject reportJson) {
        ReportData reportData = new ReportData(reportJson.getString("type"));
        reportData.setMainTitle(reportJson.getString("name"));
        JSONArray dataArray = reportJson.getJSONArray("data");

        List<SectionDTO> sectionDTOList = getSections(dataArray);
        reportData.setSections(sectionDTOList);

        return reportData;
    }


    //======= private methods ========
    private static List<SectionDTO> getSections(JSONArray dataArray) {
        List<SectionDTO> sectionDTOList = new ArrayList<>(10);

        for (int i = 0; i < dataArray.size(); i++) {
            SectionDTO sectionDTO = new SectionDTO();
            sectionDTO.setLevel(1);
            int chapterId = i + 1;
            JSONObject item = dataArray.getJSONObject(i);

            JSONObject userObject = item.getJSONObject("user");
            // Example: the second entry with user value "Cost" gets the title "二、Cost" and the
            // bookmark "section_2".
            sectionDTO.setTitle(toChineseLowercase(chapterId) + "、" + userObject.getString("value"));
            sectionDTO.setBookmarkId("section_" + chapterId);
            JSONObject robotObject = item.getJSONObject("robot");

            String base64Image = robotObject.getString("image");
            // The image paragraph is added before any text, so it comes first in the section.
            ParagraphDTO imageParagraphDTO = buildImageParagraph(base64Image);
            if (imageParagraphDTO != null) {
                sectionDTO.getParagraphs().add(imageParagraphDTO);
            }
            String content = robotObject.getString("value");
            if (StringUtils.isNotBlank(content)) {
                MarkdownNode mdNode = MarkdownParser.parse(content);
                if (mdNode.isMarkdownFormat()) {
                    // Text before the first heading (all of it when there is none) stays on the
                    // section itself.
                    if (StringUtils.isNotBlank(mdNode.getContent())) {
                        List<MdBaseNode> mdContents = MarkdownParser.parseContent(mdNode.getContent());

                        sectionDTO.setMarkdownNodes(mdContents);
                    }
                    if (!mdNode.getChildren().isEmpty()) {
                        // Headings become child sections starting at level 2 with an indent of 2.
                        parseMarkdownSection(mdNode.getChildren(), 2, sectionDTO, 2);
                    }
                } else {
                    // Non-Markdown text is kept untrimmed as a single paragraph.
                    ParagraphDTO contenParagraphDTO = new ParagraphDTO();
                    contenParagraphDTO.setContent(content);
                    sectionDTO.getParagraphs().add(contenParagraphDTO);
                }
            }
            sectionDTOList.add(sectionDTO);
        }

        return sectionDTOList;
    }

    /**
     * Walks the headings depth-first and adds each one as a child section of wordSectionDTO. Each
     * deeper level adds two to indent and one to level, and the bookmark appends the 1-based
     * sibling position. So the first child of the second heading under "section_1" gets
     * "section_1_2_1".
     */
    private static void parseMarkdownSection(List<MarkdownNode> mdNode,int indent, SectionDTO wordSectionDTO, int level) {
        for (int i = 0; i < mdNode.size(); i++) {
            MarkdownNode currentNode = mdNode.get(i);
            StringBuilder sb = new StringBuilder();
            // Each indent unit is two spaces, so an indent of 2 prefixes four spaces.
            for (int j = 0; j < indent; j++) {
                sb.append("  ");
            }
            int chapterId = i + 1;
            String spaces = sb.toString();
            SectionDTO sectionDTO = new SectionDTO();
            sectionDTO.setLevel(level);
            sectionDTO.setTitle(spaces+ currentNode.getTitle());
            sectionDTO.setBookmarkId(wordSectionDTO.getBookmarkId() + "_" + chapterId);
            if (StringUtils.isNotBlank(currentNode.getContent())) {

                List<MdBaseNode> mdContents = MarkdownParser.parseContent(currentNode.getContent());

                sectionDTO.setMarkdownNodes(mdContents);
            }
            wordSectionDTO.getChildren().add(sectionDTO);

            parseMarkdownSection(currentNode.getChildren(), indent + 2, sectionDTO, level + 1);
        }
    }

    private static ParagraphDTO buildImageParagraph(String base64Image) {
        // Returns null for blank input so the caller can skip the paragraph.
        if (StringUtils.isNotBlank(base64Image)) {
            ParagraphDTO imageParagraphDTO = new ParagraphDTO();
            imageParagraphDTO.setType("image");
            imageParagraphDTO.setContent(base64Image);
            return imageParagraphDTO;
        }
        return null;
    }

    //数字转小写
    private static String toChineseLowercase(int number) {
        // Values outside 1 to 9999 come back as ordinary digits.
        if (number <= 0 || number > 9999) return String.valueOf(number);

        char[] numChars = String.valueOf(number).toCharArray();
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < numChars.length; i++) {
            int digit = numChars[i] - '0'; // 字符转数字
            int unitIndex = numChars.length - i - 1;

            // A zero digit adds one "零", but only after a nonzero digit and never twice in a row;
            // trailing ones are stripped at the end. Examples: 105 gives "一百零五", 2000 gives "二千零"
            // and then "二千", and 10 gives "一十".
            if (digit != 0) {
                result.append(CN_NUMBERS[digit])
                        .append(CN_UNITS[unitIndex]);
            } else if (result.length() > 0 &&
                    !result.substring(result.length() - 1).equals("零")) {
                result.append("零");
            }
        }

        return result.toString().replaceAll("零+$", "");
    }
}
