/*
 * Parses index formulas into expression node trees and works on them. A lexer and parser build the
 * tree, visitors expand composite indexes and rewrite offset functions, recursive helpers collect
 * nodes by type, and evaluation is handed to the platform formula engine. Parse failures never
 * reach callers: they are logged and replaced by a constant zero node, so a broken formula
 * evaluates as 0. recurseParseToBase loads index records from the iba_fasindex cache by system and
 * number, replaces each composite variable with its parsed formula and links the subtrees back
 * into the root. All methods are static and share no state beyond the logger.
 */
package kd.macc.iba.faf.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.kscript.runtime.InterpreterException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.formula.exception.LogicErrorException;
import kd.macc.iba.faf.formula.exception.SyntaxErrorException;
import kd.macc.iba.faf.formula.node.ConstantNode;
import kd.macc.iba.faf.formula.node.ExpressionNode;
import kd.macc.iba.faf.formula.node.FunctionNode;
import kd.macc.iba.faf.formula.node.OperatorNode;
import kd.macc.iba.faf.formula.node.VariableNode;
import kd.macc.iba.faf.formula.parse.Lexer;
import kd.macc.iba.faf.formula.parse.Parser;
import kd.macc.iba.faf.formula.parse.Token;
import kd.macc.iba.faf.formula.parse.TokenType;
import kd.macc.iba.faf.formula.visitor.CompositeVisitor;
import kd.macc.iba.faf.formula.visitor.ExpandCompositeIndicesVisitor;
import kd.macc.iba.faf.formula.visitor.SimplifyOffsetVisitor;
import kd.macc.iba.faf.formula.visitor.SplitOffsetVisitor;

/**
 * 指标公式解析引擎
 *
 */
public class FormulaEngine {
    private static final Log logger = LogFactory.getLog(FormulaEngine.class);


    /**
     * 将表达式字符串解析为表达式节点树
     */
    public static ExpressionNode parseExpressionOriginalNode(String expression) {
        // Syntax and logic errors from the lexer or parser are logged and turned into a zero
        // constant, so callers always get a node back.
        try {
            Lexer lexer = new Lexer(expression);
            Parser parser = new Parser(lexer);
            return parser.parse();
        } catch (SyntaxErrorException | LogicErrorException e) {
            logger.error("parseExpressionOriginalNode error: ", e);
            return new ConstantNode(BigDecimal.ZERO);
        }
    }


    public static ExpressionNode parseExpressionNode(String expression, Map<String, FAFIndex> indexMap) {
        try {
            ExpressionNode root = parseExpressionOriginalNode(expression);
            // This branch covers a parser that yields no node, which is treated like a failed
            // parse.
            if (null == root) {
                logger.info("parseExpressionOriginalNode is null");
                return new ConstantNode(BigDecimal.ZERO);
            } else {
                return simplyExpression(root, indexMap);
            }
        } catch (SyntaxErrorException | LogicErrorException e) {
            logger.error("parseExpressionNode error: ", e);
            return new ConstantNode(BigDecimal.ZERO);
        }
    }

    /**
     * Composite indexes are expanded first, so offset calls brought in by the inserted formulas
     * are also simplified and split. The visitors may return a new root, hence the reassignment.
     */
    public static ExpressionNode simplyExpression(ExpressionNode root, Map<String, FAFIndex> indexMap) {
        // 展开综合指标和取数函数
        CompositeVisitor compositeVisitor = new CompositeVisitor()
                .addVisitor(new ExpandCompositeIndicesVisitor(indexMap))
                .addVisitor(new SimplifyOffsetVisitor())
                .addVisitor(new SplitOffsetVisitor());
        root = root.accept(compositeVisitor);

        return root;
    }


    /**
     * 解析出表达式中的变量名称
     */
    public static List<String> parseVariableNodes(ExpressionNode root) {
        // Names are deduplicated in first-seen order, so a variable used twice appears once.
        return parseExpressionNodes(root, VariableNode.class).stream().map(VariableNode::getName)
                .distinct().collect(Collectors.toList());
    }

    /**
     * 解析出表达式中的节点
     */
    public static <T extends ExpressionNode> List<T> parseExpressionNodes(ExpressionNode root, Class<T> nodeType) {
        // Walks the tree in pre-order, adding the node itself before its operands or arguments,
        // and keeps duplicates; nodes other than operators and functions are leaves.
        List<T> result = new ArrayList<>();
        if (root == null) {
            return result;
        }
        if (nodeType.isInstance(root)) {
            result.add(nodeType.cast(root));
        }

        if (root instanceof OperatorNode) {
            OperatorNode operatorNode = (OperatorNode) root;
            result.addAll(parseExpressionNodes(operatorNode.getLeft(), nodeType));
            result.addAll(parseExpressionNodes(operatorNode.getRight(), nodeType));
        } else if (root instanceof FunctionNode) {
            FunctionNode functionNode = (FunctionNode) root;
            for(ExpressionNode arg : functionNode.getArguments()) {
                result.addAll(parseExpressionNodes(arg, nodeType));
            }
        }
        return result;
    }

    /**
     * 将表达式字符串解析为表达式字符串（去除多余的空格）
     */
    public static String parseExpression(String expression, Map<String, FAFIndex> indexMap) {
        ExpressionNode node =  parseExpressionNode(expression, indexMap);
        // Gives the text of the simplified tree; a failed parse gives the text of the zero
        // constant.
        return node != null ? node.toString() : null;
    }

    public static Object evaluateExpression(String expression, Map<String, BigDecimal> argMap) throws ArithmeticException {
      try{
          return kd.bos.formula.platform.engine.FormulaEngine.runFormula(expression, argMap);
      }catch (RunFormulaException e){
          // An ArithmeticException nested inside the interpreter error is unwrapped and rethrown
          // unchanged, so callers can handle cases such as division by zero directly. Any other
          // failure is logged and wrapped in a RuntimeException.
          if(e.getCause() instanceof InterpreterException && e.getCause().getCause() instanceof ArithmeticException) {
              throw (ArithmeticException) e.getCause().getCause();
          }
          logger.error("evaluateExpression error: ", e);
          throw new RuntimeException(e);
      }
    }


    // ==================================================
    //   格式化方法
    // ==================================================

    /**
     * 格式化表达式，使用空格分隔符。
     * <p>
     * 格式化规则：
     * - 运算符（加、减、乘、除、乘方、等于、大于等操作符）左右添加空格
     * - 逗号后（无论括号内外）都添加空格
     * - 其他内容用空格分隔
     *
     * @param expression 原始表达式字符串
     * @return 格式化后的表达式字符串
     */
    public static String formatExpression(String expression) {
        Lexer lexer = new Lexer(expression);
        StringBuilder formatted = new StringBuilder();

        // priv holds the previous token so that addToken can decide on spacing.
        Token token, priv = null;
        while((token = lexer.nextToken()) != null) {
            String tokenValue = token.getValue();
            TokenType tokenType = token.getType();

            // Commas also get a trailing space, and together with the leading space from addToken,
            // a,b becomes a , b.
            if (tokenType == TokenType.COMMA) {
                addToken(formatted, tokenValue, priv);
                formatted.append(" ");
            } else {
                addToken(formatted, tokenValue, priv);
            }
            priv = token;
        }

        // trim removes the space left after a final comma.
        return formatted.toString().trim();
    }

    /**
     * 添加 token 到缓冲区，根据前一个 token 决定是否添加空格
     */
    private static void addToken(StringBuilder sb, String token, Token priv) {
        // A space goes in only when the buffer is non-empty, does not already end in whitespace
        // and the previous token is not a FUNCTION token, so the token after a function name is
        // appended directly.
        if(sb.length() > 0 && priv != null && !Character.isWhitespace(sb.charAt(sb.length()-1))
            &&  priv.getType() != TokenType.FUNCTION
        ) {
            sb.append(" ");
        }
        sb.append(token);
    }


    /**
     * 是否存在偏移函数
     * @param expressionNode 表达式节点
     */
    public static boolean containsOffSetFunction(ExpressionNode expressionNode) {
        return !getOffSetFunction(expressionNode).isEmpty();
    }

    /**
     * 获取偏移函数
     * @param expressionNode 表达式节点
     */
    public static Set<FunctionNode> getOffSetFunction(ExpressionNode expressionNode) {
        // A null node gives an empty set; otherwise every function node whose name exactly equals
        // the registry's offset constant is collected.
        return Optional.ofNullable(expressionNode)
                .map(w -> w.getNodesByFilter(t -> t instanceof FunctionNode && FunctionRegistry.FUNCTION_OFFSET.equals(((FunctionNode) t).getFunctionName())))
                .orElseGet(Collections::emptySet)
                .stream().map(t -> (FunctionNode)t)
                .collect(Collectors.toSet());
    }

    /**
     * 递归解析，直到上层指标公式中都是基础指标
     * @param expression 表达式
     * @param systemId 系统id
     */
    public static ExpressionNode recurseParseToBase(String expression, Long systemId) {
        // A fresh map per call collects the resolved subtree for each variable name and is shared
        // through the whole recursion, so each index is resolved once.
        Map<String, ExpressionNode> allVarNodeMap = new HashMap<>(16);
        return doRecurseParseToBase(expression, systemId,allVarNodeMap);
    }

    /**
     * Works level by level: collects the unresolved variables, loads their index records in one
     * cache query, keeps elementary ones as plain variables and parses composite ones recursively,
     * then links the resolved subtrees into this formula's tree.
     */
    private static ExpressionNode doRecurseParseToBase(String expression, Long systemId, Map<String, ExpressionNode> allVarNodeMap) {
        ExpressionNode rootNode = parseExpressionOriginalNode(expression);
        Set<VariableNode> levelSet = new HashSet<>(16);
        findVarNode(rootNode, allVarNodeMap, levelSet);
        do {
            //第一次循环levelSet中是当前层所有变量
            Set<VariableNode> nodeSet = levelSet;
            levelSet = new HashSet<>(16);
            Set<String> varis = nodeSet.stream().map(VariableNode::getName).collect(Collectors.toSet());
            // Index numbers must be unique within the system, since Collectors.toMap throws on
            // duplicate keys.
            Map<String, DynamicObject> indexMap = BusinessDataServiceHelper.loadFromCache(
                            "iba_fasindex",
                            new QFilter[]{new QFilter("system", "=", systemId),
                                    new QFilter("number", "in", varis)})
                    .values().stream()
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), Function.identity()));
            for (String var : varis) {
                DynamicObject index = indexMap.get(var);
                // One missing index turns the whole expression at this level into a zero constant.
                if (null == index) {
                    logger.warn("index {} not exist", var);
                    return new ConstantNode(BigDecimal.ZERO);
                } else {
                    String category = index.getString("category");
                    // Categories other than elementary and composite are not put in the map, so
                    // their variables stay unchanged in the tree.
                    if(FAFIndexCategoryEnum.ELEMENTARY.getCode().equals(category)) {
                        //基础指标
                        allVarNodeMap.put(var, new VariableNode(var));
                    } else if(FAFIndexCategoryEnum.COMPOSITE.getCode().equals(category)){
                        //综合指标
                        String indexFormula = index.getString("indexformula");
                        // The composite formula's variables that are not yet resolved go into
                        // levelSet, and the loop repeats while such variables remain.
                        findVarNode(parseExpressionOriginalNode(indexFormula), allVarNodeMap, levelSet);
                        allVarNodeMap.put(var, doRecurseParseToBase(indexFormula, systemId,allVarNodeMap));
                    }
                }
            }
        }while(!levelSet.isEmpty());
        //建立树形关联
        return buildTreeNode(rootNode, allVarNodeMap);
    }

    /**
     * 找到表达式树的所有变量叶子节点变量，已经处理过的排除在外
     * @param node 表达式树
     * @param childNodeMap 已处理过的变量
     * @param nodeSet 收集结果
     */
    private static void findVarNode(ExpressionNode node, Map<String, ExpressionNode> childNodeMap, Set<VariableNode> nodeSet) {
        if(null == node) {
            return;
        }
        if(node instanceof VariableNode) {
            VariableNode variableNode = (VariableNode) node;
            // Names already in the map are skipped, which keeps resolved indexes from being loaded
            // again.
            if(!childNodeMap.containsKey(variableNode.getName())) {
                //递归结束条件，说明当前节点是变量节点，且还没有处理过
                nodeSet.add(variableNode);
            }
        }else if(node instanceof OperatorNode){
            OperatorNode operatorNode = (OperatorNode) node;
            findVarNode(operatorNode.getLeft(), childNodeMap, nodeSet);
            findVarNode(operatorNode.getRight(), childNodeMap, nodeSet);
        }else if(node instanceof FunctionNode){
            FunctionNode functionNode = (FunctionNode) node;
            Optional.ofNullable(functionNode.getArguments())
                    .ifPresent(t -> t.forEach(w -> findVarNode(w, childNodeMap, nodeSet)));
        }
    }

    /**
     * 建立树形关联
     * @param node 当前遍历到的节点
     * @param allNodeMap 所有关联树
     */
    public static ExpressionNode buildTreeNode(ExpressionNode node, Map<String, ExpressionNode> allNodeMap) {

        if(node instanceof VariableNode) {
            VariableNode variableNode = (VariableNode) node;
            // Variables without an entry are returned unchanged, and a resolved subtree is the
            // same instance wherever its name occurs, so one subtree can hang under several
            // parents.
            return allNodeMap.getOrDefault(variableNode.getName(), variableNode);
        }else if(node instanceof OperatorNode){
            OperatorNode operatorNode = (OperatorNode) node;
            operatorNode.setLeft(buildTreeNode(operatorNode.getLeft(), allNodeMap));
            operatorNode.setRight(buildTreeNode(operatorNode.getRight(), allNodeMap));
        }else if(node instanceof FunctionNode){
            FunctionNode functionNode = (FunctionNode) node;
            if(null != functionNode.getArguments()){
                List<ExpressionNode> args = functionNode.getArguments().stream().map(t -> buildTreeNode(t, allNodeMap)).collect(Collectors.toList());
                functionNode.setArguments(args);
            }
        }
        return node;
    }

}
