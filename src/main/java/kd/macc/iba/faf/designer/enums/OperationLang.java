/*
 * The operations the designers put on a model's list toolbar, each keyed by the constant's name,
 * with the caption its button shows.
 */
package kd.macc.iba.faf.designer.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public enum OperationLang {

    linkquerydetails("联查明细"),
    exportbylist("导出列表"),
    view("查看"),
    refresh("刷新"),
    btn_close("关闭"),
    importdata("引入"),
    importdetails("引入明细"),
    exportdata("引出数据"),
    exportdata_expt("按模板引出"),
    exportlog("引出日志"),
    viewdata("查看数据"),
    delete("删除");

    private final String caption;

    OperationLang(String caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return new LocaleString(ResManager.loadKDString(caption, "OperationLang_" + name(), "macc-faf-business"));
    }
}
