/*
 * Records, for each element, the set of elements it depends on, keeps a mirrored reverse map, and
 * uses both to answer transitive upstream and downstream queries, detect cycles, and order or run
 * elements so that each comes after its upstreams. Edges enter both maps only through addElement
 * and addEdges, so the two maps stay mirror images. The elements set decides what the ordering,
 * cycle check and parallel runner iterate over. Upstreams outside that set are treated as already
 * satisfied.
 */
package com.sensorsdata.analytics.common.utils;

import com.sensorsdata.analytics.common.data.CallableWithOneArg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dependency<T> {
    /**
     * This forms a graph to express elements dependency
     * upstreamElements graph means a element with multiple upstreamElements elements
     * downstreamElements graph just flip the upstreamElements graph
     */
    private Map<T, Set<T>> upstreamGraph;
    /**
     * Keyed by an upstream element; the value holds every element that listed it as an upstream.
     */
    private Map<T, Set<T>> downstreamGraph;
    /**
     * Only these are ordered or executed; upstream names join this set only while isAllowAbsent is
     * false.
     */
    private Set<T> elements;
    /**
     * Defaults to true, and it affects only later addElement calls. While true, an upstream that
     * is never added on its own stays outside elements, so it is never scheduled and never blocks
     * its downstreams.
     */
    private Boolean isAllowAbsent;

    public void setAllowAbsent(Boolean allowAbsent) {
        isAllowAbsent = allowAbsent;
    }

    private static final Logger logger = LoggerFactory.getLogger(Dependency.class);

    public Dependency() {
        this.upstreamGraph = new HashMap<>();
        this.downstreamGraph = new HashMap<>();
        this.elements = new HashSet<>();
        this.isAllowAbsent = true;
    }

    /**
     * Duplicates in upstreamList collapse in processedSet. Each upstream's downstream set is
     * created on first use and gains action. An empty list still leaves action with an empty
     * upstream entry.
     */
    private void addEdges(T action, List<T> upstreamList) {
        //First step: add downstreamElements edges
        Set<T> processedSet = new HashSet<>();
        for (T upstreamAction : upstreamList) {
            processedSet.add(upstreamAction);
            if (this.downstreamGraph.containsKey(upstreamAction)) {
                Set<T> targetSet =  this.downstreamGraph.get(upstreamAction);
                targetSet.add(action);
                this.downstreamGraph.put(upstreamAction, targetSet);
            } else {
                Set<T> targetSet = new HashSet<>();
                targetSet.add(action);
                this.downstreamGraph.put(upstreamAction, targetSet);
            }
        }
        //Then the upstreamElements edges
        this.upstreamGraph.computeIfAbsent(action, k -> new HashSet<>());
        this.upstreamGraph.get(action).addAll(processedSet);
    }

    public void clear() {
        this.upstreamGraph.clear();
        this.downstreamGraph.clear();
        this.elements.clear();
    }

    /**
     * For example, addElement("A", "B") with isAllowAbsent true puts only A in elements, with edge
     * A->B. With false, B joins too and is ordered before A.
     */
    public void addElement(T action, List<T> upstreamList) {
        this.elements.add(action);
        if(!isAllowAbsent) {
            this.elements.addAll(upstreamList);
        }
        this.addEdges(action, upstreamList);
    }

    public void addElement(T action, T... elementArray) {
        this.addElement(action, Arrays.asList(elementArray));
    }

    /**
     * Recursively unions each direct upstream with that upstream's own upstreams. With A->B and
     * B->C, upstreamElements(A) gives {B, C}, and an unknown element gives an empty set.
     */
    public Set<T> upstreamElements(T action) {
        Set<T> returnSet = new HashSet<>();
        Set<T> instantSet = this.upstreamGraph.getOrDefault(action, new HashSet<>());
        if (instantSet.isEmpty()) {
            return returnSet;
        } else {
            for(T upstreamAction:instantSet) {
                returnSet.addAll(upstreamElements(upstreamAction));
                returnSet.add(upstreamAction);
            }
        }
        return returnSet;
    }

    /**
     * Mirrors upstreamElements over downstreamGraph: with A->B and B->C, downstreamElements(C)
     * gives {B, A}.
     */
    public Set<T> downstreamElements(T action) {
        Set<T> returnSet = new HashSet<>();
        Set<T> instantSet = this.downstreamGraph.getOrDefault(action, new HashSet<>());
        if (instantSet.isEmpty()) {
            return returnSet;
        } else {
            for(T downstreamAction:instantSet) {
                returnSet.add(downstreamAction);
                returnSet.addAll(downstreamElements(downstreamAction));
            }
        }
        return returnSet;
    }

    /**
     * Returns true as soon as a depth-first walk from any element revisits a node that is still on
     * its current path.
     */
    public Boolean detectCircle() {
        for(T element:this.elements) {
            if(hasCycleFrom(element,new HashSet<>())) return true;
        }
        return false;
    }

    /**
     * instant holds the current path only, because each node is removed on backtrack. A diamond
     * (A->B, A->C, B->D, C->D) reaches D twice without a cycle, while A->B plus B->A meets A again
     * and returns true. The walk follows upstreamGraph, so it also passes through upstream nodes
     * that are outside elements.
     */
    private Boolean hasCycleFrom(T element, Set<T> instant) {
        Set<T> nexts = this.upstreamGraph.getOrDefault(element, new HashSet<>());
        if(instant.contains(element)) {
            return true;
        }
        instant.add(element);
        for (T next : nexts) {
            if(hasCycleFrom(next, instant)){
                return true;
            }
        }
        instant.remove(element);
        return false;
    }

    /**
     * Works in rounds: an element is taken once every upstream that is in elements already sits in
     * returnList from an earlier round. An element freed within the current round waits for the
     * next. With A->B, B->C and all three in elements, the rounds yield C, then B, then A, giving
     * [C, B, A].
     */
    public List<T> fromTopToBottom() {
        List<T> returnList = new ArrayList<>();
        List<T> instantList = new ArrayList<>(), processList = new ArrayList<>();
        processList.addAll(this.elements);
        while (!processList.isEmpty()) {
            for (T action:processList) {
                boolean isTop = true;
                for (T actionUpstream:this.upstreamGraph.getOrDefault(action, new HashSet<>())) {
                    if (this.elements.contains(actionUpstream) && !returnList.contains(actionUpstream)) {
                        isTop = false;
                    }
                }
                if(isTop)
                    instantList.add(action);
            }
            processList.removeAll(instantList);
            returnList.addAll(instantList);
            instantList.clear();
        }
        return returnList;
    }

    /**
     * Reverses the top-down order, so downstream elements come before their upstreams, e.g. [A, B,
     * C].
     */
    public List<T> fromBottomToTop() {
        List<T> returnList = new ArrayList<>();
        for (T element:this.fromTopToBottom()) {
            returnList.add(0, element);
        }
        return returnList;
    }

    /**
     * @param period scanning elements period in milliseconds
     */
    public void fromTopToDownRunParrelly(ExecutorService executorService, CallableWithOneArg<T> method, long period) throws Exception {
        // Polls in a loop. Each pass collects finished futures, then submits every remaining
        // element whose in-set upstreams have all finished, then sleeps period milliseconds.
        // remainElement shrinks as tasks are submitted, and processList grows as tasks finish.
        List<T> remainElement = new ArrayList<>();
        remainElement.addAll(this.elements);
        List<T> processList = new ArrayList<>();
        Map<T, Future<Integer>> processMap = new HashMap<>();
        List<T> finishedList = new ArrayList<>();
        List<T> validList = new ArrayList<>();
        // Ends only when the number of finished elements equals the size of elements.
        while(processList.size() != this.elements.size()) {
            for (Map.Entry<T, Future<Integer>> entry:processMap.entrySet()) {
                Future<Integer> job = entry.getValue();
                if(!job.isDone()) continue;
                // A done future is recorded as finished before its result is read. A failure from
                // get is logged and rethrown, and any non-zero result aborts the run with an
                // Exception naming the element.
                finishedList.add(entry.getKey());
                Integer ret;
                try {
                    ret = job.get();
                } catch (Exception e) {
                    logger.warn("failed to get result from {}", entry.getKey());
                    throw e;
                }
                if (ret != 0) throw new Exception(String.format("failed to execute task on %s, ret[%d]", entry.getKey().toString(), ret));
            }
            // Removal happens after the entry loop, because removing inside it would modify
            // processMap while it is being iterated.
            for (T action:finishedList) {
                processMap.remove(action);
            }
            processList.addAll(finishedList);
            finishedList.clear();
            // Readiness looks only at finished upstreams, so an element starts as soon as its own
            // upstreams complete, without waiting for a whole level as fromTopToBottom does.
            for (T action:remainElement) {
                boolean isTop = true;
                for (T actionUpstream:this.upstreamGraph.getOrDefault(action, new HashSet<>())) {
                    if (this.elements.contains(actionUpstream) && !processList.contains(actionUpstream)) {
                        isTop = false;
                    }
                }
                if(isTop)
                    validList.add(action);
            }
            for(T action:validList) {
                remainElement.remove(action);
                processMap.put(action, executorService.submit(method.getCallable(action)));
            }
            validList.clear();
            // Sets how often completions are noticed: a smaller period starts ready elements
            // sooner at the cost of more frequent scans.
            Thread.sleep(period);
        }
    }

    @Override
    public String toString() {
        StringBuilder showString = new StringBuilder();
        showString.append("Dependency{");
        // For edge A->B with elements {A}, the output is "Dependency{A->[B],}", then a line break,
        // then "1: A" and another line break.
        for (Map.Entry entry:this.upstreamGraph.entrySet()) {
            showString.append(entry.getKey());
            showString.append("->");
            showString.append(this.upstreamGraph.get(entry.getKey()).toString());
            showString.append(",");
        }
        showString.append("}");
        showString.append("\n");
        int i = 1;
        for (T ele:this.elements) {
            showString.append(String.format("%d: ",i));
            showString.append(ele);
            showString.append("\n");
            i++;
        }
        return showString.toString();
    }
}
