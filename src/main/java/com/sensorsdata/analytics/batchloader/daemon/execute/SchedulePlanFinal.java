/*
 * Turns a SchedulePlan into a schedule that is driven by repeated next() calls, each padded to a
 * minimum duration. Each call asks the ScheduleAlgorithm for one work and moves it at most one
 * step through READY, RUNNING and FINISHED. A READY work launches only when every exclusive
 * relation containing it allows it and every dependent relation where it waits passes checkAll. A
 * RUNNING work becomes FINISHED once doCheckFinish returns true, and a ReSetterWorkBase then
 * resets the works it lists. genDotDescription renders the same works and relations as a Graphviz
 * graph.
 */
package com.sensorsdata.analytics.batchloader.daemon.execute;

import com.sensorsdata.analytics.batchloader.daemon.execute.relation.DependentRelation;
import com.sensorsdata.analytics.batchloader.daemon.execute.relation.ExclusiveRelation;
import com.sensorsdata.analytics.batchloader.daemon.execute.schedule.ScheduleAlgorithm;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.utils.Timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulePlanFinal {
  private static final Logger logger = LoggerFactory.getLogger(SchedulePlanFinal.class);
  private final ScheduleAlgorithm scheduleAlgorithm;
  /**
   * Maps each work to every exclusive relation that lists it. A work in no relation has no key,
   * and canLaunch treats that work as unconstrained.
   */
  private HashMap<WorkBase, HashSet<ExclusiveRelation>> exclusiveMap;
  /**
   * Keyed only by the waiting work, so only the waiter is held back; the works it depends on are
   * not keys here.
   */
  private HashMap<WorkBase, HashSet<DependentRelation>> dependentMap;
  private ArrayList<WorkBase> works = new ArrayList<>();
  private ArrayList<ExclusiveRelation> exclusiveRelations = new ArrayList<>();
  private ArrayList<DependentRelation> dependentRelations = new ArrayList<>();

  private static long ONE_WORK_SCHEDULE_INTERVAL_MS = 100;

  public List<WorkBase> getWorks() {
    return Collections.unmodifiableList(works);
  }

  /**
   * Copies the three lists, so later additions to the rough plan do not alter this schedule; the
   * work objects themselves are shared. The algorithm receives a read-only view of the works.
   */
  public SchedulePlanFinal(SchedulePlan roughPlan, ScheduleAlgorithm scheduleAlgorithm) {
    exclusiveMap = new HashMap<>();
    dependentMap = new HashMap<>();

    works.addAll(roughPlan.getWorks());
    exclusiveRelations.addAll(roughPlan.getExclusiveRelations());
    dependentRelations.addAll(roughPlan.getDependentRelations());

    this.scheduleAlgorithm = scheduleAlgorithm;
    scheduleAlgorithm.init(getWorks());

    // 初始化互斥关系
    for (ExclusiveRelation exclusiveRelation : exclusiveRelations) {
      // A work that belongs to several exclusive relations is indexed under each of them.
      for (WorkBase work : exclusiveRelation.getWorks()) {
        if (!exclusiveMap.containsKey(work)) {
          exclusiveMap.put(work, new HashSet<>());
        }
        exclusiveMap.get(work).add(exclusiveRelation);
      }
    }

    // 初始化依赖关系
    for (DependentRelation dependentRelation : dependentRelations) {
      if (!dependentMap.containsKey(dependentRelation.getWaiter())) {
        dependentMap.put(dependentRelation.getWaiter(), new HashSet<>());
      }
      dependentMap.get(dependentRelation.getWaiter()).add(dependentRelation);
    }
  }

  /** 尝试调度下一个任务 */
  public void next() {
    next(80L);
  }

  /**
   * Pads each tick to at least intervalMs. If nextInternal takes 30 ms with the default of 80, the
   * thread sleeps another 50 ms; a tick that runs over the interval gets no sleep.
   */
  protected void next(long intervalMs) {
    long start = System.currentTimeMillis();
    nextInternal();
    long end = System.currentTimeMillis();
    if ((end - start) < intervalMs) Timer.sleepMillisecond(intervalMs - (end - start));
  }

  /** 重置所有任务 */
  public void resetAll() {
    // Returns every work to READY whatever its state; launch counts and launch or finish times
    // keep their values.
    for (WorkBase w : works) {
      w.reset();
    }
  }

  protected void nextInternal() {
    long now = System.currentTimeMillis();
    // At most one work is advanced per call, and which one depends entirely on the algorithm.
    WorkBase scheduled = scheduleAlgorithm.nextWork();
    if (null == scheduled) {
      logger.warn("can not get valid work to schedule, do nothing.");
      return;
    }
    // A READY work that fails canLaunch stays READY and is tried again the next time the algorithm
    // picks it.
    if (scheduled.getStatus().equals(WorkBase.WorkStatus.READY)) {
      // 调用doLaunch()执行, 设置状态为running
      if (canLaunch(scheduled)) {
        // The count and launch time are recorded before doLaunch runs, so if doLaunch throws they
        // stay set while the status stays READY.
        scheduled.incLaunchedTimes();
        long launchTime = System.currentTimeMillis();
        scheduled.setLastLaunchTime(launchTime);
        // Shutdown is only logged here; the launch still goes ahead.
        if (Terminator.isShutdownBegan()) {
          logger.debug(
              "shutdown has began, but wait current work launch before exit. work={}",
              scheduled.toString());
        }
        // doLaunch runs synchronously on the scheduling thread, and the work becomes RUNNING only
        // after it returns.
        scheduled.doLaunch();
        long finishTime = System.currentTimeMillis();
        scheduled.goNextStatus();

        logger.debug(
            "work={} launched. start={}, end={}, duration={}",
            scheduled.briefDescription(),
            launchTime,
            finishTime,
            finishTime - launchTime);
      }
    } else if (scheduled.getStatus().equals(WorkBase.WorkStatus.RUNNING)) {
      if (Terminator.isShutdownBegan()) {
        logger.debug(
            "shutdown has began, but wait current work finish-checking before exit. work={}",
            scheduled.toString());
      }
      // A false result leaves the work RUNNING, to be polled again on a later pick. A FINISHED
      // work reaches neither branch and only gets its schedule time stamped.
      if (scheduled.doCheckFinish()) {
        // task finished
        scheduled.setLastFinishTime(System.currentTimeMillis());
        scheduled.goNextStatus();
        logger.debug(
            "work={} finished. launchedTimes={}, launchTime={}, finishTime={}, delta={}",
            scheduled.briefDescription(),
            scheduled.getLaunchedTimes(),
            scheduled.getLastLaunchTime(),
            scheduled.getLastFinishTime(),
            scheduled.getLastFinishTime() - scheduled.getLastLaunchTime());
        // Resets run after this work is FINISHED, so a reset list that includes this work sends it
        // straight back to READY.
        if (scheduled instanceof ReSetterWorkBase) {
          ((ReSetterWorkBase) scheduled).doReSetterWork();
        }
      }
    }
    // Runs for any picked work, even one that was not launched, so the stamp marks the last pick
    // rather than the last launch.
    scheduled.updateLastSchedTime();
  }

  private boolean canLaunch(WorkBase work) {
    boolean exclusiveOK = true;
    boolean dependentOK = true;
    if (!work.getStatus().equals(WorkBase.WorkStatus.READY)) {
      return false;
    }
    HashSet<ExclusiveRelation> exclusives = exclusiveMap.get(work);
    if (null != exclusives) {
      // Becomes false as soon as one relation's couldRun rejects the work; a work with no
      // relations passes.
      exclusiveOK = !exclusives.stream().filter(exclusive -> !exclusive.couldRun(work)).findFirst().isPresent();
    }

    HashSet<DependentRelation> dependents = dependentMap.get(work);
    if (null != dependents) {
      // Every relation in which this work is the waiter must pass checkAll.
      dependentOK = !dependents.stream().filter(dependent -> !dependent.checkAll()).findFirst().isPresent();
    }
    return exclusiveOK && dependentOK;
  }

  /** 将 一个 pair添加到可能存在的某个分组中,如果之前的分组中已经存在某个pair,则不能在创建属于它自己的分组,如果之前分组中都不
   * 包含该pair、则创建一个属于它的分组 */
  private int mergeIntoGroup(
      List<Set<String>> collection, String dependency, String dependencyWaiter) {
    // Adds both names to the first group that holds either of them, otherwise appends a new sorted
    // group, and returns that group's index. Only the first match is extended, so groups can end
    // up overlapping. For example, with groups {A,B} and {C,D}, the pair (B,C) turns the first
    // into {A,B,C}, which still shares C with {C,D}.
    int index = 0;
    boolean fit = false;
    for (Set<String> group : collection) {
      if (group.contains(dependency) || group.contains(dependencyWaiter)) {
        group.add(dependency);
        group.add(dependencyWaiter);
        fit = true;
        break;
      }
      index++;
    }
    if (!fit) {
      TreeSet<String> newGroup = new TreeSet<>();
      collection.add(newGroup);
      newGroup.add(dependency);
      newGroup.add(dependencyWaiter);
      // No earlier group holds either name, so no earlier group equals the new set, and indexOf
      // returns its position at the end.
      return collection.indexOf(newGroup);
    } else {
      return index;
    }
  }

  /** 生成调用图定义 (graphviz dot) */
  public String genDotDescription() {
    // Nodes are named by simple class name, so two works of the same class share one node.
    List<String> dotList = new ArrayList<>();
    // header of dot
    dotList.add("digraph G {");
    dotList.add("node [shape=\"box\"];");

    List<Set<String>> dependentClusters = new ArrayList<>();
    List<ImmutablePair<String, String>> dependentPair = new ArrayList<>();
    // works which are not part of any cluster
    List<String> singleWorks = new ArrayList<>();

    // Every work starts as a loose node; names that end up in any cluster are removed further
    // down.
    for (WorkBase work : works) {
      singleWorks.add(work.getClass().getSimpleName());
    }

    // group for dependent relation
    for (DependentRelation dependentRelation : dependentRelations) {
      // dependency waiter WORK
      String dependencyWaiter = dependentRelation.getWaiter().getClass().getSimpleName();
      for (WorkBase rawDependency : dependentRelation.getDependencies()) {
        String dependency = rawDependency.getClass().getSimpleName();
        // initial cluster from dependency relation
        mergeIntoGroup(dependentClusters, dependency, dependencyWaiter);
        // Each pair is kept so it can be drawn later as an edge from the dependency to the waiter.
        dependentPair.add(new ImmutablePair<>(dependency, dependencyWaiter));
      }
    }

    // group for reset relation
    for (WorkBase work : getWorks()) {
      // Reset links only join groups together; they add no edge.
      if (work instanceof ReSetterWorkBase) {
        String setter = work.getClass().getSimpleName();
        for (WorkBase workToReset : ((ReSetterWorkBase) work).getWorksToReset()) {
          mergeIntoGroup(dependentClusters, setter, workToReset.getClass().getSimpleName());
        }
      }
    }

    //merge
    boolean needMerge = true;
    // Repeats full pairwise passes until a pass finds no overlap. A group merged into another is
    // cleared rather than removed, so the indices stay stable during a pass. Continuing the
    // example, {C,D} is folded into {A,B,C} and left empty.
    while (needMerge) {
      needMerge = false;
      int m = 0;
      int n = 0;
      int size = dependentClusters.size();
      for (m = 0; m < size; m++) {
        for (n = m + 1; n < size; n++) {
          Set<String> a = dependentClusters.get(m);
          Set<String> b = dependentClusters.get(n);
          if (!Collections.disjoint(a, b)) {
            needMerge = true;
            a.addAll(b);
            b.clear();
          }
        }
      }
    }

    // find useless dependentClusters
    List<Set<String>> uselessClusters = new ArrayList<>();
    for (Set<String> cluster : dependentClusters) {
      if (cluster.size() == 0) {
        uselessClusters.add(cluster);
      }
    }
    // clear useless dependentClusters
    for (Set<String> cluster : uselessClusters) {
      // List.remove(Object) uses equals, and all empty sets are equal, so each call drops one
      // empty set; one call per empty set clears them all.
      dependentClusters.remove(cluster);
    }

    // clear single work which has already appeared in dependency and reset cluster.
    for (Set<String> cluster : dependentClusters) {
      // removeAll drops every copy of a name, including repeats that come from several instances
      // of one class.
      singleWorks.removeAll(cluster);
    }

    // generate dependency graph dot description by clusters
    HashMap<String, Integer> workToClusterId = new HashMap<>();
    // Cluster ids are list positions counted after the empty groups are removed.
    int clusterSize = dependentClusters.size();
    for (int clusterId = 0; clusterId < clusterSize; clusterId++) {
      for (String workName : dependentClusters.get(clusterId)) {
        workToClusterId.put(workName, clusterId);
      }
    }

    // The TreeMap keeps subgraphs in cluster-id order. A cluster with no dependency pair, joined
    // only by reset links, gets no subgraph.
    Map<Integer, List<String>> clusterIdToDependentDot = new TreeMap<>();
    for (ImmutablePair<String, String> p : dependentPair) {
      // Both ends of a pair share a cluster, so the dependency name alone finds it.
      Integer clusterId = workToClusterId.get(p.getLeft());
      if (!clusterIdToDependentDot.containsKey(clusterId)) {
        clusterIdToDependentDot.put(clusterId, new ArrayList<>());
      }
      clusterIdToDependentDot.get(clusterId).add(String.format("%s -> %s", p.getLeft(), p.getRight()));
    }

    // add clusters to dot-graph
    int clusterId = 0;
    // Output subgraph numbers start at 0 and are consecutive regardless of the map keys; the
    // single-works subgraph takes the next number.
    for (List<String> clusterGroup : clusterIdToDependentDot.values()) {
      dotList.add(String.format("subgraph cluster_%d {", clusterId));
      for (String c : clusterGroup) {
        dotList.add("    " + c + ";");
      }
      dotList.add("    style=\"dashed\";");
      dotList.add("    color=blue;");
      dotList.add("}");
      clusterId++;
    }

    if (singleWorks.size() > 0) {
      dotList.add(String.format("subgraph cluster_%d {", clusterId));
      for (String single : singleWorks) {
        dotList.add(single + ";");
      }
      dotList.add("    label=\"single works\";");
      dotList.add("    style=\"dashed\";");
      dotList.add("    color=blue;");
      dotList.add("}");
    }

    // add exclusive
    dotList.add("node [shape=\"box\"];");
    dotList.add("node [style=\"dashed\"];");

    // add exclusive relation nodes and their edges
    int exclusiveId = 0;
    List<String> exclusiveNodeS = new ArrayList<>();
    // Each exclusive relation becomes a node labelled with its group description, with an edge
    // from every member work.
    for (ExclusiveRelation exclusive : exclusiveRelations) {
      String exclusiveDotNodeName = "exclusive_" + exclusiveId;
      exclusiveNodeS.add(exclusiveDotNodeName);
      dotList.add(
          String.format("%s [label=\"%s\"];", exclusiveDotNodeName, exclusive.getGroupDesc()));
      for (WorkBase w : exclusive.getWorks()) {
        String workName = w.getClass().getSimpleName();
        dotList.add(String.format("%s -> %s;", workName, exclusiveDotNodeName));
      }
      exclusiveId++;
    }
    // Puts all exclusive nodes on one rank. With no exclusive relations this emits "{rank = same;
    // ;}".
    dotList.add(String.format("{rank = same; %s;}", StringUtils.join(exclusiveNodeS, ";")));

    dotList.add("}");
    return StringUtils.join(dotList, "\n");
  }
}
