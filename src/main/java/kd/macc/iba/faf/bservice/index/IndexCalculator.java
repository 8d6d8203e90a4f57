/*
 * Runs index calculations. The dynamic object is wrapped once into an FAFIndexDynamicObject, and a
 * calculate service is taken from the factory when the object is built. execute turns a parameter
 * set into an FAFIndex and hands it to that service, and commit forwards to the same service.
 */
package kd.macc.iba.faf.bservice.index;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.service.FAFAlgoBaseService;
import kd.macc.iba.faf.fas.service.FAFAlgoxBaseService;
import kd.macc.iba.faf.fas.service.ICalculateService;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;

public class IndexCalculator extends BusinessDynamic {
   private static final long serialVersionUID = -3957272289399086633L;
   private final FAFIndexDynamicObject indexObject;
   private final ICalculateService service;

   public IndexCalculator(DynamicObject dynamic) {
      super(dynamic);
      this.indexObject = FAFIndexDynamicObject.create(this.getDynamic());
      this.service = FAFIndexServiceFactory.getCalculateService();
   }

   public Object execute(IndexCalcParam param) {
      // The comparison type is read from the same param and passed alongside it.
      FAFIndex fasIndex = this.indexObject.calculateMix(param, param.getComparisonType());
      // Only the FAFAlgoBaseService path returns a result; the FAFAlgoxBaseService path runs the
      // calculation and returns null, and any other service type is not called and also yields
      // null.
      if (this.service instanceof FAFAlgoBaseService) {
         return ((FAFAlgoBaseService)this.service).calculate(fasIndex);
      } else {
         if (this.service instanceof FAFAlgoxBaseService) {
            ((FAFAlgoxBaseService)this.service).calculate(fasIndex);
         }

         return null;
      }
   }

   public void commit() {
      // Passes the fixed value 36000 to the service's commit.
      this.service.commit(36000);
   }
}
