/*
 * Exercises EntityManagerFacade's persist, merge, find, remove, count and query calls against the
 * test server's database. A query is a list of QueryParameter values joined by a logical operator.
 * Each parameter names an entity property (possibly a dotted path through a collection), a second
 * name, a value and a comparison. Agents get hostnames from host(), so rows left by other tests
 * never match, and each test removes what it made. The third test checks what removing an agent
 * does to the rows that refer to it.
 */
package com.dalralin.backup.server.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.om.uuid.UUIDFormatException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.persistence.EntityNotFoundException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The query rules of EntityManagerFacade, on the test server's database (whose schema Hibernate
 * created). Each test works on rows of its own and removes them.
 */
class EntityManagerFacadeTest {

    /** a task class to store in contexts */
    public static class NoopTask extends Task {
        /**
         * Does nothing; only its class is stored in contexts, so filters on it see just this
         * test's rows.
         */
        @Override
        public void execute(TaskExecutionContext ctx) {
        }
    }

    @BeforeAll
    static void start() {
        TestServer.get();
    }

    /** a hostname no other test uses */
    private static String host() {
        return "om-" + UUID.randomUUID();
    }

    private static List<QueryParameter<?>> params(QueryParameter<?>... p) {
        // Returns a growable ArrayList copy of the arguments rather than the fixed-size view that
        // Arrays.asList gives.
        return new ArrayList<QueryParameter<?>>(Arrays.asList(p));
    }

    @Test
    void uniquenessCheckExcludesTheEditedEntity() {
        // Only a has this hostname; b has a different one and must not match.
        String host = host();
        Agent a = new Agent(host, 9000);
        EntityManagerFacade.persist(a);
        Agent b = new Agent(host(), 9000);
        EntityManagerFacade.persist(b);

        // Same hostname but a different id: editing a finds no clash with itself, so the list is
        // empty.
        List<Agent> same = EntityManagerFacade.findByQueryParameters(Agent.class, QueryLogicalOperator.AND,
                params(new QueryParameter<String>("hostname", "hostname", host, QueryComparisonOperator.EQUAL),
                        new QueryParameter<UUID>("id", "id", a.getId(), QueryComparisonOperator.NOT_EQUAL)));
        assertTrue(same.isEmpty());
        // With an id no row has, NOT_EQUAL holds for a, so exactly a comes back.
        List<Agent> other = EntityManagerFacade.findByQueryParameters(Agent.class, QueryLogicalOperator.AND,
                params(new QueryParameter<String>("hostname", "hostname", host, QueryComparisonOperator.EQUAL),
                        new QueryParameter<UUID>("id", "id", UUID.randomUUID(), QueryComparisonOperator.NOT_EQUAL)));
        assertEquals(Collections.singletonList(a), other);
        // An id survives a round trip through its string form.
        assertEquals(a, EntityManagerFacade.find(Agent.class, UUID.fromString(a.getId().toString())));
        // An unknown id makes getReference throw EntityNotFoundException here, not return null.
        assertThrows(EntityNotFoundException.class,
                () -> EntityManagerFacade.getReference(Agent.class, UUID.randomUUID()));
        assertThrows(UUIDFormatException.class, () -> UUID.fromString("not-a-uuid"));
        EntityManagerFacade.remove(a);
        EntityManagerFacade.remove(b);
    }

    @Test
    void taskHistoryQueriesPageSortCountAndFilter() {
        Agent agent = new Agent(host(), 9000);
        EntityManagerFacade.persist(agent);
        List<TaskExecutionContext> all = new ArrayList<TaskExecutionContext>();
        // Five contexts. Contexts i = 0, 1 and 2 belong to the agent; 3 and 4 have none. Only 4 is
        // DUPLICATE. Execution times rise by 1000000 ms per step of i, and only i = 1 gets an
        // alert.
        for (int i = 0; i < 5; i++) {
            TaskExecutionContext ctx = new TaskExecutionContext();
            ctx.setTaskClass(NoopTask.class);
            ctx.setAgent(i < 3 ? agent : null);
            ctx.setState(i == 4 ? TaskState.DUPLICATE : TaskState.FINISHED);
            ctx.setExecutionTime(new java.util.Date(1000000L * i));
            ctx.setContextData("vacuumStats", Integer.valueOf(i));
            ctx.addLogMessage(Level.INFO, TaskLogMessage.LogMessageSource.SERVER, "Messages.x", "p" + i);
            if (i == 1) {
                ctx.addAlert("Errors.x", i);
            }
            // Each context is merged twice. The count of 3 below would be 6 if each merge made a
            // new row.
            EntityManagerFacade.merge(ctx);
            EntityManagerFacade.merge(ctx);
            all.add(ctx);
        }
        // Matches i = 0, 1 and 2: not DUPLICATE, having an agent, that agent, and NoopTask. The
        // two conditions on agent carry different second names, agent and agents.
        List<QueryParameter<?>> filter = params(
                new QueryParameter<TaskState>("state", "state", TaskState.DUPLICATE, QueryComparisonOperator.NOT_EQUAL),
                new QueryParameter<Agent>("agent", "agent", null, QueryComparisonOperator.NOT_EQUAL),
                new QueryParameter<List<Agent>>("agent", "agents", Arrays.asList(agent), QueryComparisonOperator.IN),
                new QueryParameter<List<Class<? extends Task>>>("taskClass", "taskClass",
                        Collections.<Class<? extends Task>>singletonList(NoopTask.class), QueryComparisonOperator.IN));
        assertEquals(3L, EntityManagerFacade.getEntityCount(TaskExecutionContext.class, QueryLogicalOperator.AND,
                filter).longValue());
        // By descending executionTime the three rows are i = 2, 1, 0. With arguments 1 and 1, the
        // assertions expect the single row i = 1, the second of these.
        List<TaskExecutionContext> page = EntityManagerFacade.findByQueryParameters(TaskExecutionContext.class,
                QueryLogicalOperator.AND, filter, null, QueryOrderByType.DESCENDING, "executionTime", 1, 1);
        assertEquals(1, page.size());
        // Context data, the alert count and the task class come back from the database as stored.
        assertEquals(1, page.get(0).getContextData("vacuumStats"));
        assertEquals(1, page.get(0).getTaskAlertCollectionSize().intValue());
        assertEquals(NoopTask.class, page.get(0).getTaskClass());

        // Matches only i = 1, the one context with an alert. Its own addLogMessage used INFO, so
        // the expected count of 1 relies on the alert having logged a SEVERE message.
        List<QueryParameter<?>> withAlerts = params(
                new QueryParameter<Agent>("agent", "agent", agent, QueryComparisonOperator.EQUAL),
                new QueryParameter<Integer>("taskAlertCollection.size", "alerts", 0, QueryComparisonOperator.GREATER_THAN),
                new QueryParameter<List<Level>>("taskLogMessageCollection.messageLevel", "levels",
                        Arrays.asList(Level.SEVERE), QueryComparisonOperator.IN));
        assertEquals(1L, EntityManagerFacade.getEntityCount(TaskExecutionContext.class, QueryLogicalOperator.AND,
                withAlerts).longValue());
        QueryParameter<TaskExecutionContext> ofCtx = new QueryParameter<TaskExecutionContext>("taskExecutionContext",
                "ctx", page.get(0), QueryComparisonOperator.EQUAL);
        // i = 1 is expected to hold two log messages. Ordered by messageTime, arguments 1 and 1000
        // return one of them.
        assertEquals(2L, EntityManagerFacade.getEntityCount(TaskLogMessage.class, ofCtx).longValue());
        List<TaskLogMessage> messages = EntityManagerFacade.findByQueryParameter(TaskLogMessage.class, ofCtx, 1, 1000,
                QueryOrderByType.ASCENDING, "messageTime");
        assertEquals(1, messages.size());

        Map<String, Object> named = new HashMap<String, Object>();
        named.put("taskClass", NoopTask.class);
        named.put("state", TaskState.DUPLICATE);
        // Among NoopTask contexts only i = 4 is DUPLICATE, so the HQL count with named parameters
        // gives 1.
        assertEquals(1L, EntityManagerFacade.getSingleResultForQuery(
                "SELECT COUNT(*) FROM TaskExecutionContext AS x WHERE x.taskClass = :taskClass AND x.state = :state",
                named));
        for (TaskExecutionContext ctx : all) {
            EntityManagerFacade.remove(ctx);
        }
        EntityManagerFacade.remove(agent);
        // Removing the contexts leaves no log message behind with a null context; this query takes
        // no parameter map.
        assertEquals(0L, EntityManagerFacade.getSingleResultForQuery(
                "SELECT COUNT(*) FROM TaskLogMessage AS x WHERE x.taskExecutionContext IS NULL"));
    }

    @Test
    void removingAnAgentKeepsItsDiskSafesAndHistory() {
        Agent agent = new Agent(host(), 9000);
        EntityManagerFacade.persist(agent);
        DiskSafePointer pointer = new DiskSafePointer("/tmp/ds");
        pointer.setAgent(agent);
        EntityManagerFacade.persist(pointer);
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setAgent(agent);
        EntityManagerFacade.persist(ctx);
        // A fresh find of the agent sees the pointer in its diskSafePointerCollection, although
        // the link was set on the pointer's side.
        assertEquals(1, EntityManagerFacade.find(Agent.class, agent.getId()).getDiskSafePointerCollection().size());

        // Only the agent row goes. The pointer and the context stay, each with its agent reference
        // cleared.
        EntityManagerFacade.remove(agent);
        assertNull(EntityManagerFacade.find(Agent.class, agent.getId()));
        assertNull(EntityManagerFacade.find(DiskSafePointer.class, pointer.getId()).getAgent());
        assertNull(EntityManagerFacade.find(TaskExecutionContext.class, ctx.getId()).getAgent());
        // The context and the pointer outlive the agent, so they are removed by hand.
        EntityManagerFacade.remove(ctx);
        EntityManagerFacade.remove(pointer);
    }
}
