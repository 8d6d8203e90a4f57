/*
 * Splits a parent metric's change between its child metrics with the log-mean Divisia index: each
 * child gets L(Yt, Y0) times the log of its own growth ratio. Non-positive values, an unchanged
 * parent, missing children and non-finite results all fall back to zero contributions; only null
 * inputs throw. A final proportional rescale makes the contributions add up to the parent's change
 * when they drift from it.
 */
package kd.macc.iba.analysis.engine.attribution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LMDI {

    private static final Logger logger = Logger.getLogger(LMDI.class.getName());
    private static final double EPSILON = 1e-9;
    private static final double RESCALE_THRESHOLD = 1e-6;

    /**
     * Example: a parent going 100 → 121 with two children each going 10 → 11 gives L = 21 /
     * ln(1.21) ≈ 110.18. Each child then gets 110.18 × ln(1.1) ≈ 10.5, and the two add up to the
     * change of 21. The returned map always holds one entry per distinct id in childIdsList.
     */
    public static Map<String, Double> calculateLMDIContributions(
            double parentVal0, double parentValT, List<String> childIdsList,
            Map<String, Double> childVals0Dict, Map<String, Double> childValsTDict) {

        if (childIdsList == null || childVals0Dict == null || childValsTDict == null) {
            throw new IllegalArgumentException("输入参数 childIdsList, childVals0Dict, childValsTDict 不能为null");
        }

        Map<String, Double> contributions = new HashMap<>();
        double deltaParent = parentValT - parentVal0;

        // Logarithms need strictly positive values, so every child gets 0.0. Both branches return
        // the same all-zero map and differ only in whether a severe log is also written.
        if (parentVal0 <= 0 || parentValT <= 0) {
            logger.log(Level.WARNING, String.format("警告 (LMDI): 父指标包含非正值 (Y0=%.6f, Yt=%.6f)。LMDI结果可能无效或不适用。", parentVal0, parentValT));
            for (String childId : childIdsList) {
                contributions.put(childId, 0.0);
            }
            if (Math.abs(deltaParent) < EPSILON) {
                return contributions;
            } else {
                logger.log(Level.SEVERE, "错误 (LMDI): 无法处理父指标的非正值。");
                return contributions;
            }
        }

        // An unchanged parent (|ΔY| below EPSILON) has nothing to distribute.
        if (Math.abs(deltaParent) < EPSILON) {
            for (String childId : childIdsList) {
                contributions.put(childId, 0.0);
            }
            return contributions;
        }

        double lYtY0;
        try {
            if (Math.abs(parentValT - parentVal0) < EPSILON) {
                lYtY0 = parentValT;
            } else {
                double logDiff = Math.log(parentValT) - Math.log(parentVal0);
                // When the log difference is tiny, dividing by it would blow up, so the arithmetic
                // mean stands in for the logarithmic mean.
                if (Math.abs(logDiff) < EPSILON) {
                    lYtY0 = (parentValT + parentVal0) / 2.0;
                } else {
                    lYtY0 = (parentValT - parentVal0) / logDiff;
                }
            }
            if (Double.isNaN(lYtY0) || Double.isInfinite(lYtY0)) throw new ArithmeticException("计算 L(Yt, Y0) 结果无效 (NaN 或 Infinite)。");
        } catch (ArithmeticException e) {
            logger.log(Level.SEVERE, String.format(
                    "错误 (LMDI): 计算L(Yt, Y0)失败: %s. Y0=%.6f, Yt=%.6f",
                    e.getMessage(), parentVal0, parentValT));


            for (String childId : childIdsList) {
                contributions.put(childId, 0.0);
            }
            return contributions;
        }

        for (String childId : childIdsList) {
            Double xI0 = childVals0Dict.get(childId);
            Double xIt = childValsTDict.get(childId);
            double contribution = 0.0;

            // A child missing from either period's map counts as zero, so the remaining children
            // can still be attributed.
            if (xI0 == null || xIt == null) {
                logger.log(Level.WARNING, String.format("警告 (LMDI): 子指标 %s 数据缺失。", childId));
                contributions.put(childId, 0.0);
                continue;
            }

            if (xI0 <= 0 || xIt <= 0) {

                logger.log(Level.WARNING, String.format(
                        "警告 (LMDI): 子指标 %s 包含非正值 (Xi0=%.6f, Xit=%.6f)。LMDI结果可能无效。",
                        childId, xI0, xIt));
                contributions.put(childId, 0.0);
                continue;
            }

            // A child that barely moved gets exactly zero instead of a tiny log value.
            if (Math.abs(xIt - xI0) < EPSILON) {
                contribution = 0.0;
            } else {
                try {
                    double logRatio = Math.log(xIt / xI0);
                    contribution = lYtY0 * logRatio;
                    if (Double.isNaN(contribution) || Double.isInfinite(contribution))
                        throw new ArithmeticException("计算贡献结果无效 (NaN 或 Infinite)。");
                } catch (ArithmeticException e) {
                    logger.log(Level.SEVERE, String.format(
                            "错误 (LMDI): 计算子指标 %s 贡献失败: %s. Xi0=%.6f, Xit=%.6f",
                            childId, e.getMessage(), xI0, xIt));
                    contribution = 0.0;
                }
            }
            contributions.put(childId, contribution);
        }

        // Skipped children and failed logs contribute zero, so this sum can differ from ΔY; the
        // rescale below corrects that.
        double currentSumContrib = contributions.values().stream().mapToDouble(Double::doubleValue).sum();

        // Rescaling happens only when the gap exceeds RESCALE_THRESHOLD and the sum is not
        // effectively zero, since dividing by a near-zero sum would explode. Example: a sum of 20
        // against a ΔY of 21 gives a factor of 1.05, so every contribution grows 5 percent and
        // zeros stay zero.
        if (Math.abs(deltaParent) > EPSILON && Math.abs(currentSumContrib - deltaParent) > RESCALE_THRESHOLD
                && Math.abs(currentSumContrib) > EPSILON) {
            double scaleFactor = deltaParent / currentSumContrib;
            logger.log(Level.INFO, String.format(
                    "信息 (LMDI): 执行贡献度调整。原始和: %.10f, 目标: %.10f, 缩放因子: %.10f",
                    currentSumContrib, deltaParent, scaleFactor));
            for (Map.Entry<String, Double> entry : contributions.entrySet()) {
                entry.setValue(entry.getValue() * scaleFactor);
            }
        } else if (Math.abs(currentSumContrib - deltaParent) > RESCALE_THRESHOLD) {
            logger.log(Level.FINE, String.format(
                    "信息 (LMDI): 未执行调整。差异: %.10f, 阈值: %.10f, 原始和: %.10f, 目标: %.10f",
                    Math.abs(currentSumContrib - deltaParent), RESCALE_THRESHOLD, currentSumContrib, deltaParent));
        }
        return contributions;
    }
}
