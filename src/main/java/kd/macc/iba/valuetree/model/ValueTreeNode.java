/*
 * A node of a value tree scheme's tree (iba_valuetreeschema.indexdatainfo_tag, a JSON array of nodes
 * {id, uuid, title, type, formulaText, children}). A card node stands for an index (id = index id) and its
 * children spell its formula in order: card, operator, card, ...; an operator node holds its symbol
 * (+ - * /) in its title.
 */
package kd.macc.iba.valuetree.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.macc.iba.enums.ValueTreeNodeType;
import kd.macc.iba.valuetree.expression.BinaryOperation;
import kd.macc.iba.valuetree.expression.Expression;
import kd.macc.iba.valuetree.expression.Index;
import kd.macc.iba.valuetree.expression.Operator;

public class ValueTreeNode {

    /** 指标ID（运算符节点为空） */
    private String id;

    /** 节点唯一标识 */
    private String uuid;

    /** 标题（运算符节点为运算符号） */
    private String title;

    /** 节点类型 */
    private ValueTreeNodeType type;

    /** 公式文本 */
    private String formulaText;

    /** 子节点 */
    private List<ValueTreeNode> children;

    /**
     * Copies each key straight from the JSON object and recurses into "children" depth first; when
     * that key is absent the children list stays null rather than empty, which the walking methods
     * below check for.
     */
    public static ValueTreeNode parse(JSONObject json) {
        ValueTreeNode node = new ValueTreeNode();
        node.id = json.getString("id");
        node.uuid = json.getString("uuid");
        node.title = json.getString("title");
        node.type = ValueTreeNodeType.getByCode(json.getString("type"));
        node.formulaText = json.getString("formulaText");
        JSONArray childArray = json.getJSONArray("children");
        if (childArray != null) {
            node.children = new ArrayList<>(childArray.size());
            for (int i = 0; i < childArray.size(); i++) {
                node.children.add(parse(childArray.getJSONObject(i)));
            }
        }
        return node;
    }

    /**
     * 本节点公式的表达式（乘除先于加减），无公式时返回null
     */
    public Expression parseExpression() {
        if (children == null || children.isEmpty()) {
            return null;
        }
        // Two-stack precedence parsing: cards go onto the operand stack, operators wait until one
        // of equal or lower priority arrives. For a, +, b, *, c the * outranks + so nothing is
        // reduced early, and the final drain builds (b * c) and then (a + (b * c)).
        Deque<Expression> operands = new ArrayDeque<>();
        Deque<Operator> operators = new ArrayDeque<>();
        for (ValueTreeNode child : children) {
            // Any child that is not an operator node, whatever its type, is read as an index
            // operand by its id.
            if (child.getType() == ValueTreeNodeType.OPERATOR) {
                Operator operator = Operator.getBySymbol(child.getTitle());
                // An unknown symbol makes the whole formula unreadable rather than skipping that
                // operator.
                if (operator == null) {
                    return null;
                }
                // Reducing on equal priority keeps operators left-associative: a - b - c becomes
                // ((a - b) - c).
                while (!operators.isEmpty() && operators.peek().getPriority() >= operator.getPriority()) {
                    // Too few cards before the operators, e.g. children +, -, a, give null here;
                    // ArrayDeque.pop would otherwise throw NoSuchElementException.
                    if (operands.size() < 2) {
                        return null;
                    }
                    reduce(operands, operators);
                }
                operators.push(operator);
            } else {
                operands.push(new Index(child.getId()));
            }
        }
        while (!operators.isEmpty()) {
            if (operands.size() < 2) {
                return null;
            }
            reduce(operands, operators);
        }
        // Exactly one operand must remain; two cards with no operator between them leave two and
        // give null.
        return operands.size() == 1 ? operands.pop() : null;
    }

    /**
     * Pops right before left because the stack returns the later-pushed operand first; callers
     * ensure two operands and one operator are present.
     */
    private static void reduce(Deque<Expression> operands, Deque<Operator> operators) {
        Expression right = operands.pop();
        Expression left = operands.pop();
        operands.push(new BinaryOperation(left, operators.pop(), right));
    }

    /**
     * 本节点及其下级卡片节点公式中的全部运算（先内层后外层）
     */
    public List<BinaryOperation> recursiveParseExpression() {
        // This node's own operations come first, then each card child's in child order; operator
        // children are skipped.
        List<BinaryOperation> operations = new ArrayList<>(4);
        collectOperations(parseExpression(), operations);
        if (children != null) {
            for (ValueTreeNode child : children) {
                if (child.getType() == ValueTreeNodeType.CARD) {
                    operations.addAll(child.recursiveParseExpression());
                }
            }
        }
        return operations;
    }

    /**
     * Post-order: both operands before the operation itself, so (a + (b * c)) yields [(b * c), (a
     * + (b * c))]; an Index or a null expression adds nothing.
     */
    private static void collectOperations(Expression expression, List<BinaryOperation> operations) {
        if (expression instanceof BinaryOperation) {
            BinaryOperation operation = (BinaryOperation) expression;
            collectOperations(operation.getLeft(), operations);
            collectOperations(operation.getRight(), operations);
            operations.add(operation);
        }
    }

    /**
     * 以本节点为根的子树中全部卡片节点的指标ID（含本节点）
     */
    public List<String> recursiveFindSubtreeNodeIds() {
        // Pre-order: this card's id precedes its descendants'; cards with a null id are left out,
        // and an index appearing twice in the subtree is listed twice.
        List<String> ids = new ArrayList<>(8);
        if (type == ValueTreeNodeType.CARD && id != null) {
            ids.add(id);
        }
        if (children != null) {
            for (ValueTreeNode child : children) {
                ids.addAll(child.recursiveFindSubtreeNodeIds());
            }
        }
        return ids;
    }

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public ValueTreeNodeType getType() {
        return type;
    }

    public String getFormulaText() {
        return formulaText;
    }

    public List<ValueTreeNode> getChildren() {
        return children;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(ValueTreeNodeType type) {
        this.type = type;
    }

    public void setFormulaText(String formulaText) {
        this.formulaText = formulaText;
    }

    public void setChildren(List<ValueTreeNode> children) {
        this.children = children;
    }
}
