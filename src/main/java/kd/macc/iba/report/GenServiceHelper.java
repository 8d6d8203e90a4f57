/*
 * Builds a report document, keeps a permanent copy with a record on the iba_reportrecords form,
 * and returns a temporary download URL. generateDocument picks the generator from the report's
 * extension and uploads the bytes under a new global id. It then saves a record built by
 * buildRecord that points at the stored path, and finally caches the same bytes for download.
 */
package kd.macc.iba.report;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.report.simpleDTO.ReportData;

public class GenServiceHelper {
    private static final Log logger = LogFactory.getLog(GenServiceHelper.class);

    public static String generateDocument(ReportData dto){
        byte[] wordBytes = null;
        try {
            DocumentGenerator<ReportData> generator = DocumentFactory.createGenerator(dto.getExtension());
            wordBytes = generator.generateDocument(dto);
        } catch (Exception e) {
            logger.error("GenServiceHelper : fail to generate file",e);
           // Any generator failure, including an unsupported extension, ends here with null and
           // nothing stored.
           return null;
        }

        //上传文件到服务器上
        String formID = "iba_reportrecords";
        //申请id
        String extension = dto.getExtension();
        // One id serves as both the attachment's bill id and the record's primary key, tying the
        // stored file to its record.
        Object pkID = DB.genGlobalLongId();

        String path =FileServiceHelper.uploadFile(wordBytes,formID, pkID,extension);
        //保存记录到表单上
        if(StringUtils.isNotEmpty(path)){
            //1. 准备表单数据
            DynamicObject record= buildRecord(pkID,dto.getMainTitle(),path,extension);
            try {
                //  记录单据数据
                SaveServiceHelper.save(new DynamicObject[]{record});
            } catch (Exception e) {
                logger.error("GenServiceHelper : addRecords error:",e);
            }
        }else{
            logger.error("GenServiceHelper : file to generate file, patch is empty");
        }
        //返回临时下载地址
        return FileServiceHelper.downloadFile(wordBytes,dto.getMainTitle(),extension);
    }


    public static DynamicObject buildRecord (Object pkId,String name,String filePath,String extension){
        // 建一个单据对象。并赋值
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("iba_reportrecords");
        // 2.填充单据数据
        dyn.set("id",pkId);

        dyn.set("name",name);
        dyn.set("createtime", new Date());
        dyn.set("modifytime",new Date());
        dyn.set("filepath",filePath);
        dyn.set("fileext",extension);
        dyn.set("billstatus","C");

        dyn.set("org",RequestContext.get().getOrgId());
        dyn.set("creator",RequestContext.get().getCurrUserId());

        String number = CodeRuleServiceHelper.getNumber("iba_reportrecords", dyn, null);
        // If the code rule yields no number, the current nanoTime in text form becomes the bill
        // number.
        if(StringUtils.isEmpty(number)){
            number = String.valueOf(System.nanoTime());
        }
        dyn.set("billno",number);
        return dyn;
    }
}
