/*
 * Mutable builder that collects works together with their exclusive and dependent relations;
 * SchedulePlanFinal copies these lists and indexes them. The getters hand out the live lists, so
 * adding through them also changes the plan. Nothing here checks that a relation's works were
 * added as works.
 */
package com.sensorsdata.analytics.batchloader.daemon.execute;

import com.sensorsdata.analytics.batchloader.daemon.execute.relation.DependentRelation;
import com.sensorsdata.analytics.batchloader.daemon.execute.relation.ExclusiveRelation;

import java.util.ArrayList;

/** 包含了work和work之间的关系描述 */
public class SchedulePlan {
  private ArrayList<WorkBase> works = new ArrayList<>();
  // 记录下互斥关系和依赖关系
  private ArrayList<ExclusiveRelation> exclusiveRelations = new ArrayList<>();
  private ArrayList<DependentRelation> dependentRelations = new ArrayList<>();

  public ArrayList<WorkBase> getWorks() {
    return works;
  }

  public ArrayList<DependentRelation> getDependentRelations() {
    return dependentRelations;
  }

  public ArrayList<ExclusiveRelation> getExclusiveRelations() {
    return exclusiveRelations;
  }

  /** add a work */
  public void addWork(WorkBase work) {
    works.add(work);
  }

  /** add a relation */
  public void addExclusiveRelation(ExclusiveRelation relation) {
    exclusiveRelations.add(relation);
  }

  public void addDependentRelation(DependentRelation relation) {
    dependentRelations.add(relation);
  }
}
