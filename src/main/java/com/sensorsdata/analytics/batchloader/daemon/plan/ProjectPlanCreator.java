/*
 * Assembles per-project schedule plans from work objects linked by dependent and exclusive
 * relations. createPlanWithRos builds the full graph: schema change, fresh-table creation, staging
 * conversion feeding an ingesting wait that feeds the transaction move-out, ROS loading, HDFS
 * profile loading and deletion. createPlanWithoutRos keeps only the schema-change and deletion
 * pairs. Each plan is finished by wrapping it in a SchedulePlanFinal with round-robin scheduling;
 * every work must be added to the plan and every relation registered before that wrap.
 */
package com.sensorsdata.analytics.batchloader.daemon.plan;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.execute.SchedulePlan;
import com.sensorsdata.analytics.batchloader.daemon.execute.SchedulePlanFinal;
import com.sensorsdata.analytics.batchloader.daemon.execute.relation.DependentRelation;
import com.sensorsdata.analytics.batchloader.daemon.execute.relation.ExclusiveRelation;
import com.sensorsdata.analytics.batchloader.daemon.execute.schedule.RoundRobinScheduling;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.works.CreateFreshTableWork;
import com.sensorsdata.analytics.batchloader.daemon.works.DeletionExecuteWork;
import com.sensorsdata.analytics.batchloader.daemon.works.DeletionWaitWork;
import com.sensorsdata.analytics.batchloader.daemon.works.DirectRosLoadWork;
import com.sensorsdata.analytics.batchloader.daemon.works.DirectRosWaitWork;
import com.sensorsdata.analytics.batchloader.daemon.works.HdfsProfileLoadWork;
import com.sensorsdata.analytics.batchloader.daemon.works.HdfsProfileWaitWork;
import com.sensorsdata.analytics.batchloader.daemon.works.IngestingFullWaitWork;
import com.sensorsdata.analytics.batchloader.daemon.works.IngestingTooLargeCheckWork;
import com.sensorsdata.analytics.batchloader.daemon.works.MoveoutTxnWork;
import com.sensorsdata.analytics.batchloader.daemon.works.SchemaChangeExecuteWork;
import com.sensorsdata.analytics.batchloader.daemon.works.SchemaChangeWaitWork;
import com.sensorsdata.analytics.batchloader.daemon.works.StagingConversionWork;
import com.sensorsdata.analytics.batchloader.daemon.works.impl.IngestingCheckImpl;

import java.io.IOException;

public class ProjectPlanCreator {

    /**
     * Reads the global config and the daemon reference from LoaderDaemon.instance, so that
     * singleton must already be set when this is called.
     */
    public SchedulePlanFinal createPlanWithRos(int projectId, BatchLoaderConfigInfo batchLoaderConfigInfo) throws Exception {
        // define works
        SchedulePlan plan = new SchedulePlan();

        // One check instance is shared by ingestingFullWaitWork and ingestingTooLargeCheckWork, so
        // both consult the same object.
        IngestingCheckImpl check = new IngestingCheckImpl();

        SchemaChangeWaitWork schemaChangeWaitWork = new SchemaChangeWaitWork(projectId);
        SchemaChangeExecuteWork schemaChangeExecuteWork = new SchemaChangeExecuteWork(projectId);
        CreateFreshTableWork createFreshTableWork = new CreateFreshTableWork(projectId, batchLoaderConfigInfo);
        IngestingFullWaitWork ingestingFullWaitWork = new IngestingFullWaitWork(projectId, check);
        IngestingTooLargeCheckWork ingestingTooLargeCheckWork = new IngestingTooLargeCheckWork(projectId, check);

        MoveoutTxnWork moveoutTxnWork = new MoveoutTxnWork(projectId, LoaderDaemon.instance.getGlobalConfigInfo());
        StagingConversionWork stagingConversionNonWork = new StagingConversionWork(projectId);

        DirectRosWaitWork rosPrepareWork = new DirectRosWaitWork(projectId);
        DirectRosLoadWork rosMergeWork = new DirectRosLoadWork(projectId, LoaderDaemon.instance);

        HdfsProfileWaitWork hdfsProfileWaitWork = new HdfsProfileWaitWork(projectId);
        HdfsProfileLoadWork hdfsProfileLoadWork = new HdfsProfileLoadWork(projectId);

        DeletionWaitWork deletionWaitWork = new DeletionWaitWork(projectId);
        DeletionExecuteWork deletionExecuteWork = new DeletionExecuteWork(projectId);

        // exclusive relation
        ExclusiveRelation rosUpdateExclusiveRelation = new ExclusiveRelation("ros update exclusive works");
        // The four works placed here (move-out, schema-change execution, ROS load and deletion
        // execution) form one exclusive group; schemaChangeExecuteWork and deletionExecuteWork
        // also sit in the two narrower groups below.
        rosUpdateExclusiveRelation.addWork(moveoutTxnWork);
        rosUpdateExclusiveRelation.addWork(schemaChangeExecuteWork);
        rosUpdateExclusiveRelation.addWork(rosMergeWork);
        rosUpdateExclusiveRelation.addWork(deletionExecuteWork);

        ExclusiveRelation schemaChangeAndCreateTable = new ExclusiveRelation("schema related exclusive works");
        schemaChangeAndCreateTable.addWork(createFreshTableWork);
        schemaChangeAndCreateTable.addWork(schemaChangeExecuteWork);

        ExclusiveRelation deletionAndStagingConversion = new ExclusiveRelation("deletion is exclusive with staging conversion");
        deletionAndStagingConversion.addWork(deletionExecuteWork);
        deletionAndStagingConversion.addWork(stagingConversionNonWork);

        // dependency
        DependentRelation ingestingFullDependentRelation = new DependentRelation("pre-moveout txn dependency", ingestingFullWaitWork);
        // Together with the move-out relation below this declares a chain:
        // stagingConversionNonWork before ingestingFullWaitWork, which in turn comes before
        // moveoutTxnWork along with createFreshTableWork.
        ingestingFullDependentRelation.addDependency(stagingConversionNonWork);

        DependentRelation moveoutTxnDependentRelation = new DependentRelation("moveout txn dependencies", moveoutTxnWork);
        moveoutTxnDependentRelation.addDependency(createFreshTableWork);
        moveoutTxnDependentRelation.addDependency(ingestingFullWaitWork);

        DependentRelation columnAddingDependentRelation = new DependentRelation("column adding dependencies", schemaChangeExecuteWork);
        columnAddingDependentRelation.addDependency(schemaChangeWaitWork);

        // constraint dependency
        DependentRelation rosMergeDependentRelation = new DependentRelation("ros load dependencies", rosMergeWork);
        rosMergeDependentRelation.addDependency(rosPrepareWork);

        DependentRelation hdfsProfileDependentRelation = new DependentRelation("hdfs profile dependencies", hdfsProfileLoadWork);
        hdfsProfileDependentRelation.addDependency(hdfsProfileWaitWork);

        DependentRelation deletionDependentRelation = new DependentRelation("deletion dependencies", deletionExecuteWork);
        deletionDependentRelation.addDependency(deletionWaitWork);

        // config works to reset
        moveoutTxnWork.setWorksToReset(moveoutTxnWork, createFreshTableWork, ingestingFullWaitWork, stagingConversionNonWork);
        schemaChangeExecuteWork.setWorksToReset(schemaChangeExecuteWork, schemaChangeWaitWork);
        rosMergeWork.setWorksToReset(rosMergeWork, rosPrepareWork);
        hdfsProfileLoadWork.setWorksToReset(hdfsProfileLoadWork, hdfsProfileWaitWork);
        deletionExecuteWork.setWorksToReset(deletionWaitWork, deletionExecuteWork);

        // All thirteen works built above are added; ingestingTooLargeCheckWork appears in no
        // relation, so it is constrained only by the scheduler.
        plan.addWork(schemaChangeWaitWork);
        plan.addWork(schemaChangeExecuteWork);
        plan.addWork(createFreshTableWork);
        plan.addWork(ingestingFullWaitWork);
        plan.addWork(ingestingTooLargeCheckWork);
        plan.addWork(moveoutTxnWork);
        plan.addWork(stagingConversionNonWork);
        plan.addWork(rosPrepareWork);
        plan.addWork(rosMergeWork);
        plan.addWork(hdfsProfileWaitWork);
        plan.addWork(hdfsProfileLoadWork);
        plan.addWork(deletionWaitWork);
        plan.addWork(deletionExecuteWork);

        // Relations are registered only after every work they mention has been added to the plan.
        plan.addDependentRelation(columnAddingDependentRelation);
        plan.addDependentRelation(ingestingFullDependentRelation);
        plan.addDependentRelation(moveoutTxnDependentRelation);
        plan.addDependentRelation(rosMergeDependentRelation);
        plan.addDependentRelation(hdfsProfileDependentRelation);
        plan.addDependentRelation(deletionDependentRelation);

        plan.addExclusiveRelation(rosUpdateExclusiveRelation);
        plan.addExclusiveRelation(schemaChangeAndCreateTable);
        plan.addExclusiveRelation(deletionAndStagingConversion);
        return new SchedulePlanFinal(plan, new RoundRobinScheduling());
    }

    /**
     * Builds only the schema-change and deletion pairs; no ROS, move-out, staging or profile works
     * exist in this plan.
     */
    public SchedulePlanFinal createPlanWithoutRos(int projectId, BatchLoaderConfigInfo batchLoaderConfigInfo) throws IOException {
        // define works
        SchedulePlan plan = new SchedulePlan();

        SchemaChangeWaitWork schemaChangeWaitWork = new SchemaChangeWaitWork(projectId);
        SchemaChangeExecuteWork schemaChangeExecuteWork = new SchemaChangeExecuteWork(projectId);

        DeletionWaitWork deletionWaitWork = new DeletionWaitWork(projectId);
        DeletionExecuteWork deletionExecuteWork = new DeletionExecuteWork(projectId);

        // exclusive relation
        ExclusiveRelation rosUpdateExclusiveRelation = new ExclusiveRelation("ros update exclusive works");
        rosUpdateExclusiveRelation.addWork(schemaChangeExecuteWork);
        rosUpdateExclusiveRelation.addWork(deletionExecuteWork);

        ExclusiveRelation schemaChangeAndCreateTable = new ExclusiveRelation("schema related exclusive works");
        schemaChangeAndCreateTable.addWork(schemaChangeExecuteWork);

        ExclusiveRelation deletionAndStagingConversion = new ExclusiveRelation("deletion is exclusive with staging conversion");
        deletionAndStagingConversion.addWork(deletionExecuteWork);

        // dependency
        DependentRelation columnAddingDependentRelation = new DependentRelation("column adding dependencies", schemaChangeExecuteWork);
        columnAddingDependentRelation.addDependency(schemaChangeWaitWork);

        // constraint dependency
        DependentRelation deletionDependentRelation = new DependentRelation("deletion dependencies", deletionExecuteWork);
        deletionDependentRelation.addDependency(deletionWaitWork);

        // config works to reset
        schemaChangeExecuteWork.setWorksToReset(schemaChangeExecuteWork, schemaChangeWaitWork);
        deletionExecuteWork.setWorksToReset(deletionWaitWork, deletionExecuteWork);

        plan.addWork(schemaChangeWaitWork);
        plan.addWork(schemaChangeExecuteWork);
        plan.addWork(deletionWaitWork);
        plan.addWork(deletionExecuteWork);

        plan.addDependentRelation(columnAddingDependentRelation);
        plan.addDependentRelation(deletionDependentRelation);

        plan.addExclusiveRelation(rosUpdateExclusiveRelation);
        plan.addExclusiveRelation(schemaChangeAndCreateTable);
        plan.addExclusiveRelation(deletionAndStagingConversion);
        return new SchedulePlanFinal(plan, new RoundRobinScheduling());
    }
}
