/*
 * Calls the map and reduce steps of the grid tasks directly with stub nodes, without running a
 * grid. Each stub node has a GridDataStrategy built from four flag characters as its
 * "grid.node.strategy" attribute, a fixed CPU load and an item count registered in
 * GridNodeManager. The map tests compare the nodes that get a job. The reduce test merges search
 * results from two nodes by score and checks the page token, which then limits the next map to the
 * named node and its position.
 */
package com.inet.grid.master;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.grid.core.GridNodeManager;
import com.inet.grid.core.NodeDataEntry;
import com.inet.grid.data.impl.QueryParamDTO;
import com.inet.grid.data.impl.SaveExpiredParamDTO;
import com.inet.grid.data.impl.SaveParamDTO;
import com.inet.grid.data.impl.SearchParamDTO;
import com.inet.grid.data.impl.SearchResultDTO;
import com.inet.grid.data.impl.UpdateParamDTO;
import com.inet.grid.data.impl.UploadParamDTO;
import com.inet.grid.node.job.GridDataStrategy;
import com.inet.grid.node.job.SearchDataMapredJob;
import com.inet.search.metadata.ResultBaseDTO;
import com.inet.search.metadata.ResultPaperworkDTO;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.gridgain.grid.GridJob;
import org.gridgain.grid.GridJobResult;
import org.gridgain.grid.GridNode;
import org.gridgain.grid.GridNodeMetrics;
import org.junit.jupiter.api.Test;

/**
 * The rules by which the tasks choose their nodes and merge their results.
 */
public class GridTaskRulesTest {

    /**
     * A registered node with the strategy flags save, update, delete, search ("1" disables).
     */
    private static GridNode node(String disabled, double cpuLoad, int items) {
        // The flag string has one character each for save, update, delete and search, in that
        // order; "1" disables the operation.
        GridDataStrategy strategy = new GridDataStrategy();
        strategy.setSaveDisabled(disabled.charAt(0) == '1');
        strategy.setUpdateDisabled(disabled.charAt(1) == '1');
        strategy.setDeleteDisabled(disabled.charAt(2) == '1');
        strategy.setSearchDisabled(disabled.charAt(3) == '1');
        UUID id = UUID.randomUUID();
        // The item count is stored under the node's id string, where the save tasks look up how
        // full a node is.
        GridNodeManager.getInstance().setItem(id.toString(), new NodeDataEntry(items));
        // GridNodeMetrics has one abstract method, which answers the fixed CPU load.
        GridNodeMetrics metrics = () -> cpuLoad;
        return new GridNode() {
            public UUID getId() {
                return id;
            }

            @SuppressWarnings("unchecked")
            public <T extends Serializable> T getAttribute(String name) {
                // Only the strategy attribute is known; any other name gives null.
                return "grid.node.strategy".equals(name) ? (T)strategy : null;
            }

            public GridNodeMetrics getMetrics() {
                return metrics;
            }
        };
    }

    /**
     * map() answers with one job per chosen node, so its values are the chosen nodes.
     */
    private static Collection<GridNode> nodes(Map<? extends GridJob, GridNode> map) {
        return map.values();
    }

    @Test
    public void nodeChoiceByFlagsAndCpuLoad() throws Exception {
        GridNode noSave = node("1000", 0.1, 0);
        GridNode busyFew = node("0000", 0.7, 5);
        GridNode idleMany = node("0000", 0.2, 9);
        SaveParamDTO save = new SaveParamDTO("app", "u", new byte[1], null);
        // saving: the fewest items among the nodes under 50% CPU, else under 60%, ... else the fewest items
        assertEquals(List.of(idleMany), List.copyOf(nodes(new SaveDataTask().map(List.of(noSave, busyFew, idleMany), save))));
        GridNode busyMany = node("0000", 0.95, 9);
        // Neither node is under 60%; busyFew is less loaded than busyMany and has fewer items, so
        // it wins, and expired saves follow the same choice.
        assertEquals(List.of(busyFew), List.copyOf(nodes(new SaveExpiredDataTask().map(List.of(busyMany, busyFew), new SaveExpiredParamDTO("app", "u", new byte[1], null)))));
        // uploading: the first node under 50% CPU, else the least loaded one under 100%
        UploadParamDTO upload = new UploadParamDTO(new byte[1]);
        // idleMany is the first node under 50% CPU; the other two are at 0.95 and 0.7.
        assertEquals(List.of(idleMany), List.copyOf(nodes(new ClusterUploadTask().map(List.of(busyMany, busyFew, idleMany), upload))));
        // No node is under 50%, so the less loaded busyFew at 0.7 wins over busyMany at 0.95.
        assertEquals(List.of(busyFew), List.copyOf(nodes(new ClusterUploadTask().map(List.of(busyMany, busyFew), upload))));
        // A load of exactly 1.0 is not under 100%, so no job is created.
        assertEquals(0, new ClusterUploadTask().map(List.of(node("0000", 1.0, 0)), upload).size());
    }

    @Test
    public void lockedNodesAndDisabledOperations() throws Exception {
        // "1111" disables everything, and "1110" leaves only search enabled.
        GridNode locked = node("1111", 0.1, 0);
        GridNode open = node("0000", 0.1, 0);
        GridNode readOnly = node("1110", 0.1, 0);
        List<GridNode> all = List.of(locked, open, readOnly);
        QueryParamDTO query = new QueryParamDTO("u");
        // The locked node gets no job, while readOnly, with search still enabled, gets one for
        // queries, lookups and search uploads.
        assertEquals(List.of(open, readOnly), sorted(nodes(new QueryDataTask().map(all, query)), all));
        assertEquals(List.of(open, readOnly), sorted(nodes(new FindNodeTask().map(all, query)), all));
        assertEquals(List.of(open, readOnly), sorted(nodes(new SearchUploadTask().map(all, new UploadParamDTO("u"))), all));
        // Delete and update skip readOnly, which has both disabled.
        assertEquals(List.of(open), sorted(nodes(new DeleteDataTask().map(all, query)), all));
        assertEquals(List.of(open), sorted(nodes(new UpdateDataTask().map(all, new UpdateParamDTO(null, "u", new byte[1]))), all));
        // An update addressed to readOnly's id gives no job, because that node has update
        // disabled.
        assertEquals(0, new UpdateDataTask().map(all, new UpdateParamDTO(readOnly.getId(), "u", new byte[1])).size());
    }

    /**
     * Puts the mapped nodes in the order of the reference list, because the map gives its values
     * in its own order.
     */
    private static List<GridNode> sorted(Collection<GridNode> nodes, List<GridNode> order) {
        List<GridNode> list = new ArrayList<>(order);
        list.retainAll(nodes);
        return list;
    }

    /**
     * A page of results starting at startAt with total hits overall and one hit for each score.
     */
    private static SearchResultDTO hits(int startAt, int total, double... scores) {
        List<ResultBaseDTO> list = new ArrayList<>();
        for (double score : scores) {
            ResultPaperworkDTO hit = new ResultPaperworkDTO();
            hit.setScore(score);
            list.add(hit);
        }
        return new SearchResultDTO(startAt, total, list);
    }

    /**
     * A job result that answers with the given node and data.
     */
    private static GridJobResult result(GridNode node, SearchResultDTO data) {
        return new GridJobResult() {
            @SuppressWarnings("unchecked")
            public <T> T getData() {
                return (T)data;
            }

            public GridNode getNode() {
                return node;
            }
        };
    }

    @Test
    public void searchMergesByScoreWithAPageToken() throws Exception {
        GridNode first = node("0000", 0.1, 0);
        GridNode second = node("0000", 0.1, 0);
        GridNode noSearch = node("0001", 0.1, 0);
        List<GridNode> all = List.of(first, second, noSearch);
        // Page size 2 with three nodes: noSearch has search disabled, so only two jobs are
        // created.
        assertEquals(2, new SearchDataTask().map(all, new SearchParamDTO("app", null, "q", null, null, 0, 2)).size());

        // first reports 5 hits, second 3, so the merged total is 5 + 3 = 8.
        SearchResultDTO merged = new SearchDataTask().reduce(List.of(result(first, hits(0, 5, 0.9, 0.5)), result(second, hits(0, 3, 0.7))));
        assertEquals(8, merged.getMaxResult());
        assertEquals(0.9, merged.getLstResult().get(0).getScore());
        // Scores are merged in descending order across nodes: 0.9 from first, then 0.7 from
        // second, while first's 0.5 is left out.
        assertEquals(0.7, merged.getLstResult().get(1).getScore());
        // The token pairs a node number with the count of its hits used: node 1 gave one hit
        // (0.9), node 2 gave one (0.7).
        assertEquals("1:1:2:1", merged.getKeySerial());

        // the token resumes each node it names at its position
        Map<? extends GridJob, GridNode> next = new SearchDataTask().map(all, new SearchParamDTO("app", null, "q", null, "2:1", 0, 2));
        // The token "2:1" names only the second node, so the first gets no job.
        assertEquals(List.of(second), List.copyOf(next.values()));
        // The job keeps its parameters in a private field, read here by reflection.
        Field param = SearchDataMapredJob.class.getDeclaredField("param");
        param.setAccessible(true);
        // The second node resumes after the one hit it has already supplied.
        assertEquals(1, ((SearchParamDTO)param.get(next.keySet().iterator().next())).getStartAt());
    }
}
