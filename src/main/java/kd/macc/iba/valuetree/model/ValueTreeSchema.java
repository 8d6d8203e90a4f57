/*
 * A value tree scheme (iba_valuetreeschema): its id, name and the tree of index cards held in
 * indexdatainfo_tag.
 */
package kd.macc.iba.valuetree.model;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.enums.ValueTreeNodeType;

public class ValueTreeSchema {

    private final Long id;

    private final String name;

    private final List<ValueTreeNode> roots = new ArrayList<>(2);

    /**
     * An empty or missing indexdatainfo_tag leaves the scheme with no roots; otherwise each array
     * element becomes a root parsed with its whole subtree.
     */
    public ValueTreeSchema(DynamicObject schemaDy) {
        this.id = schemaDy.getLong("id");
        this.name = schemaDy.getString("name");
        String treeJson = schemaDy.getString("indexdatainfo_tag");
        if (StringUtils.isNotEmpty(treeJson)) {
            JSONArray nodes = JSONArray.parseArray(treeJson);
            for (int i = 0; i < nodes.size(); i++) {
                roots.add(ValueTreeNode.parse(nodes.getJSONObject(i)));
            }
        }
    }

    /**
     * 树中指标ID为指定指标的全部卡片节点（各为一棵子树的根）
     */
    public List<ValueTreeNode> searchSubtreeByIndexId(Long indexId) {
        // The Long id is compared as text because node ids are kept as the strings read from the
        // JSON.
        List<ValueTreeNode> nodes = new ArrayList<>(2);
        search(roots, String.valueOf(indexId), nodes);
        return nodes;
    }

    /**
     * Depth-first and pre-order, and it keeps descending below a match, so a card nested inside
     * another card of the same index is returned too, after the outer one; operator nodes are
     * passed through but never matched, and a null children list ends that branch.
     */
    private static void search(List<ValueTreeNode> nodes, String indexId, List<ValueTreeNode> found) {
        if (nodes == null) {
            return;
        }
        for (ValueTreeNode node : nodes) {
            if (node.getType() == ValueTreeNodeType.CARD && indexId.equals(node.getId())) {
                found.add(node);
            }
            search(node.getChildren(), indexId, found);
        }
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
