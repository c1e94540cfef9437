/*
 * Builds the schedule plan used for a Kudu purge of one project: four works are created, and the
 * move-out work is declared dependent on the other three. The plan is wrapped with round-robin
 * scheduling, and the move-out work is returned alongside it so the caller can reach that final
 * work directly.
 */
package com.sensorsdata.analytics.batchloader.daemon.plan;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.execute.SchedulePlan;
import com.sensorsdata.analytics.batchloader.daemon.execute.SchedulePlanFinal;
import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.execute.relation.DependentRelation;
import com.sensorsdata.analytics.batchloader.daemon.execute.schedule.RoundRobinScheduling;
import com.sensorsdata.analytics.batchloader.daemon.works.CreateFreshTableWork;
import com.sensorsdata.analytics.batchloader.daemon.works.IngestingFullMarkWork;
import com.sensorsdata.analytics.batchloader.daemon.works.MoveoutTxnWorkNonResetter;
import com.sensorsdata.analytics.batchloader.daemon.works.StagingConversionWork;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;

import java.io.IOException;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class KuduPurgePlanCreator {

    /**
     * The pair's right element is the same moveoutTxnWork instance that was added to the plan, not
     * a copy.
     */
    public ImmutablePair<SchedulePlanFinal, WorkBase> createPlan(int projectId, GlobalConfigInfo globalConfigInfo, BatchLoaderConfigInfo batchLoaderConfigInfo) throws IOException {
        // define works
        SchedulePlan plan = new SchedulePlan();

        CreateFreshTableWork createFreshTableWork = new CreateFreshTableWork(projectId, batchLoaderConfigInfo);
        IngestingFullMarkWork ingestingFullNonWork = new IngestingFullMarkWork(projectId);

        StagingConversionWork stagingConversionNonWork = new StagingConversionWork(projectId);

        // Uses the non-resetting move-out variant with the config passed in, rather than reading
        // global config from the daemon singleton.
        MoveoutTxnWorkNonResetter moveoutTxnWork = new MoveoutTxnWorkNonResetter(projectId, globalConfigInfo);

        // dependency
        DependentRelation moveoutTxnDependentRelation = new DependentRelation("moveout txn dependencies", moveoutTxnWork);
        // The three works added here are the only dependencies in this plan; no exclusive
        // relations are declared.
        moveoutTxnDependentRelation.addDependency(createFreshTableWork);
        moveoutTxnDependentRelation.addDependency(ingestingFullNonWork);
        moveoutTxnDependentRelation.addDependency(stagingConversionNonWork);

        // Each of the four works is registered with the plan; the relation refers to these same
        // instances.
        plan.addWork(createFreshTableWork);
        plan.addWork(ingestingFullNonWork);
        plan.addWork(moveoutTxnWork);
        plan.addWork(stagingConversionNonWork);
        plan.addDependentRelation(moveoutTxnDependentRelation);

        final SchedulePlanFinal finalPlan = new SchedulePlanFinal(plan, new RoundRobinScheduling());
        return new ImmutablePair<>(finalPlan, moveoutTxnWork);
    }
}
