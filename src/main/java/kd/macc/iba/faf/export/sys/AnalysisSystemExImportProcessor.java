/*
 * Builds the fixed, ordered list of export and import handlers for one analysis system. The chain
 * runs through data connections, the system, dimensions, measures, the mapping handler, models and
 * the schema handler, then four integration mappings. Every handler is built with the same
 * inherited dynMaps and pkvalue, so they share the parent's state. Export writes handler output in
 * list order and import feeds lines back by index, so moving or inserting an entry changes how
 * existing files line up.
 */
package kd.macc.iba.faf.export.sys;

import java.util.List;

import kd.macc.iba.faf.export.DynamicExImport;
import kd.macc.iba.faf.export.DynamicExImportProcessor;
import kd.macc.iba.faf.export.port.DynamicExDatasource;
import kd.macc.iba.faf.export.port.DynamicExDimension;
import kd.macc.iba.faf.export.port.DynamicExMappingShip;
import kd.macc.iba.faf.export.port.DynamicExMeasure;
import kd.macc.iba.faf.export.port.DynamicExModel;
import kd.macc.iba.faf.export.port.DynamicExSchema;
import kd.macc.iba.faf.export.port.DynamicExSystem;
import kd.macc.iba.faf.export.port.DynamicExmappingBCMdimension;
import kd.macc.iba.faf.export.port.DynamicExmappingBCMmeasure;
import kd.macc.iba.faf.export.port.DynamicExmappingEPMdimension;
import kd.macc.iba.faf.export.port.DynamicExmappingEPMmeasure;

/**
 * @Description 体系集成导进导出处理类
 **/
public class AnalysisSystemExImportProcessor extends DynamicExImportProcessor {

    /**
     * Passes the key straight to the parent, which supplies the dynMaps and pkvalue used below.
     */
    public AnalysisSystemExImportProcessor(Object pkvalue) {
        super(pkvalue);
    }

    /**
     * The position of each add is part of the file layout, because import pairs line i with
     * handler i.
     */
    @Override
    protected void setExImportList(List<DynamicExImport> list) {
        // 数据连接
        list.add(new DynamicExDatasource(this.dynMaps, this.pkvalue));
        // 体系
        list.add(new DynamicExSystem(this.dynMaps, this.pkvalue));
        // 维度
        list.add(new DynamicExDimension(this.dynMaps, this.pkvalue));
        // 指标
        list.add(new DynamicExMeasure(this.dynMaps, this.pkvalue));
        // Sits between measures and models, so it is the fifth handler and reads the fifth line on
        // import.
        list.add(new DynamicExMappingShip(this.dynMaps, this.pkvalue));
        // 模型
        list.add(new DynamicExModel(this.dynMaps, this.pkvalue));
        // Follows the model handler and precedes the four integration handlers, making it the
        // seventh entry.
        list.add(new DynamicExSchema(this.dynMaps, this.pkvalue));
        // 维度集成
        list.add(new DynamicExmappingBCMdimension(this.dynMaps, this.pkvalue));
        // 指标集成
        list.add(new DynamicExmappingBCMmeasure(this.dynMaps, this.pkvalue));
        // 维成员集成
        list.add(new DynamicExmappingEPMdimension(this.dynMaps, this.pkvalue));
        // 度量集成
        list.add(new DynamicExmappingEPMmeasure(this.dynMaps, this.pkvalue));
    }
}
