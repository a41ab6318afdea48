package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.BaseEntity;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.om.uuid.UUIDType;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.jpa.boot.internal.EntityManagerFactoryBuilderImpl;
import org.hibernate.jpa.boot.spi.TypeContributorList;

/**
 * Static access to the database: one {@link EntityManagerFactory} over the H2 file database of the
 * data folder, and a short-lived EntityManager (and transaction) per call. Entities returned are
 * detached; the collections the web reads are eager. Queries built from {@link QueryParameter}s use
 * the alias {@code x}.
 */
public final class EntityManagerFacade {
    /** name of the persistence unit in META-INF/persistence.xml */
    public static final String PERSISTENCE_UNIT = "cdp";

    private static volatile EntityManagerFactory emf;

    private EntityManagerFacade() {
    }

    /**
     * Opens (creating or updating the schema of) the database {@code cdp} in the given data folder.
     * A database already open is closed first.
     */
    public static synchronized void open(Path dataDir) {
        close();
        Map<String, Object> props = new HashMap<String, Object>();
        String file = dataDir.toAbsolutePath().resolve("db").resolve("cdp").toString().replace('\\', '/');
        props.put("javax.persistence.jdbc.url", "jdbc:h2:file:" + file + ";DB_CLOSE_ON_EXIT=FALSE");
        props.put(EntityManagerFactoryBuilderImpl.TYPE_CONTRIBUTORS, (TypeContributorList) () -> Collections
                .singletonList((contributions, registry) -> contributions.contributeType(new UUIDType(),
                        UUID.class.getName())));
        emf = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, props);
    }

    /** Closes the database, if open. */
    public static synchronized void close() {
        if (emf != null) {
            emf.close();
            emf = null;
        }
    }

    private static EntityManagerFactory factory() {
        EntityManagerFactory f = emf;
        if (f == null) {
            throw new IllegalStateException("database not open");
        }
        return f;
    }

    /** Runs work in a new EntityManager, inside a transaction when transactional. */
    private static <R> R run(boolean transactional, Function<EntityManager, R> work) {
        EntityManager em = factory().createEntityManager();
        EntityTransaction tx = transactional ? em.getTransaction() : null;
        try {
            if (tx != null) {
                tx.begin();
            }
            R result = work.apply(em);
            if (tx != null) {
                tx.commit();
            }
            return result;
        } catch (EntityNotFoundException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new PersistenceException(e.getMessage(), e);
        } finally {
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
            em.close();
        }
    }

    private static String entityName(EntityManager em, Class<?> cls) {
        return em.getMetamodel().entity(cls).getName();
    }

    // ---- lookups ----

    /** @return the entity with this id, or null */
    public static <T> T find(Class<T> cls, UUID id) {
        if (id == null) {
            return null;
        }
        return run(false, em -> em.find(cls, id));
    }

    /**
     * Like find, but a missing entity is an error.
     * @throws EntityNotFoundException if there is no entity with this id
     */
    public static <T> T getReference(Class<T> cls, UUID id) {
        T entity = find(cls, id);
        if (entity == null) {
            throw new EntityNotFoundException(cls.getSimpleName() + " " + id);
        }
        return entity;
    }

    public static <T> List<T> findAll(Class<T> cls) {
        return run(false, em -> em.createQuery("SELECT x FROM " + entityName(em, cls) + " AS x", cls).getResultList());
    }

    public static <T> List<T> findByQueryParameter(Class<T> cls, QueryParameter<?> param) {
        return findByQueryParameters(cls, QueryLogicalOperator.AND, Collections.<QueryParameter<?>>singletonList(param));
    }

    public static <T> List<T> findByQueryParameter(Class<T> cls, QueryParameter<?> param, int firstResult,
            int maxResults, QueryOrderByType orderByType, String orderByProperty) {
        return findByQueryParameters(cls, QueryLogicalOperator.AND, Collections.<QueryParameter<?>>singletonList(param),
                null, orderByType, orderByProperty, firstResult, maxResults);
    }

    public static <T> List<T> findByQueryParameters(Class<T> cls, QueryLogicalOperator op,
            List<QueryParameter<?>> params) {
        return findByQueryParameters(cls, op, params, null, null, null, 0, -1);
    }

    public static <T> List<T> findByQueryParameters(Class<T> cls, QueryLogicalOperator op,
            List<QueryParameter<?>> params, int firstResult, int maxResults) {
        return findByQueryParameters(cls, op, params, null, null, null, firstResult, maxResults);
    }

    /**
     * The general query: the parameters joined by op, further restricted by extraPredicate (a JPQL
     * predicate on {@code x}, may be null), sorted by {@code x.orderByProperty} when given.
     * @param maxResults a negative value means no limit
     */
    public static <T> List<T> findByQueryParameters(Class<T> cls, QueryLogicalOperator op,
            List<QueryParameter<?>> params, String extraPredicate, QueryOrderByType orderByType,
            String orderByProperty, int firstResult, int maxResults) {
        return run(false, em -> {
            StringBuilder jpql = new StringBuilder("SELECT x FROM " + entityName(em, cls) + " AS x");
            appendWhere(jpql, op, params, extraPredicate);
            if (orderByProperty != null && orderByProperty.length() > 0) {
                jpql.append(" ORDER BY x.").append(orderByProperty)
                        .append(orderByType == null ? "" : orderByType.getJpql());
            }
            TypedQuery<T> query = em.createQuery(jpql.toString(), cls);
            bind(query, params);
            query.setFirstResult(Math.max(firstResult, 0));
            if (maxResults >= 0) {
                query.setMaxResults(maxResults);
            }
            return query.getResultList();
        });
    }

    public static Long getEntityCount(Class<?> cls, QueryParameter<?> param) {
        return getEntityCount(cls, QueryLogicalOperator.AND, Collections.<QueryParameter<?>>singletonList(param));
    }

    public static Long getEntityCount(Class<?> cls, QueryLogicalOperator op, List<QueryParameter<?>> params) {
        return run(false, em -> {
            StringBuilder jpql = new StringBuilder("SELECT COUNT(x) FROM " + entityName(em, cls) + " AS x");
            appendWhere(jpql, op, params, null);
            TypedQuery<Long> query = em.createQuery(jpql.toString(), Long.class);
            bind(query, params);
            return query.getSingleResult();
        });
    }

    private static void appendWhere(StringBuilder jpql, QueryLogicalOperator op, List<QueryParameter<?>> params,
            String extraPredicate) {
        String joiner = (op == null ? QueryLogicalOperator.AND : op).getJpql();
        StringBuilder where = new StringBuilder();
        if (params != null) {
            for (QueryParameter<?> param : params) {
                where.append(where.length() == 0 ? "(" : joiner).append(param.getQueryText());
            }
        }
        if (where.length() > 0) {
            where.append(")");
        }
        if (extraPredicate != null) {
            where.append(where.length() == 0 ? "" : " AND ").append("(").append(extraPredicate).append(")");
        }
        if (where.length() > 0) {
            jpql.append(" WHERE ").append(where);
        }
    }

    private static void bind(Query query, List<QueryParameter<?>> params) {
        if (params != null) {
            for (QueryParameter<?> param : params) {
                if (param.hasPlaceholder()) {
                    query.setParameter(param.getParameterName(), param.getValue());
                }
            }
        }
    }

    /** Runs a hand-written JPQL query with named parameters (a negative maxResults means no limit). */
    @SuppressWarnings("unchecked")
    public static <T> List<T> findByQuery(String jpql, Map<String, Object> namedParams, int firstResult,
            int maxResults) {
        return run(false, em -> {
            Query query = em.createQuery(jpql);
            bind(query, namedParams);
            query.setFirstResult(Math.max(firstResult, 0));
            if (maxResults >= 0) {
                query.setMaxResults(maxResults);
            }
            return (List<T>) query.getResultList();
        });
    }

    public static Object getSingleResultForQuery(String jpql) {
        return getSingleResultForQuery(jpql, null);
    }

    public static Object getSingleResultForQuery(String jpql, Map<String, Object> namedParams) {
        return run(false, em -> {
            Query query = em.createQuery(jpql);
            bind(query, namedParams);
            return query.getSingleResult();
        });
    }

    /** Runs a JPQL UPDATE or DELETE in a transaction. @return the number of rows changed */
    public static int executeUpdate(String jpql, Map<String, Object> namedParams) {
        return run(true, em -> {
            Query query = em.createQuery(jpql);
            bind(query, namedParams);
            return query.executeUpdate();
        });
    }

    private static void bind(Query query, Map<String, Object> namedParams) {
        if (namedParams != null) {
            for (Map.Entry<String, Object> e : namedParams.entrySet()) {
                query.setParameter(e.getKey(), e.getValue());
            }
        }
    }

    // ---- changes ----

    /**
     * Saves the state of entity (new or detached), cascading to the collections it owns. Agent
     * permissions dropped from an agent's or group's collections are deleted; schedules dropped from a
     * task instance are deleted, their runs keep their history.
     * @return the saved copy
     */
    public static <T> T merge(T entity) {
        return run(true, em -> {
            if (entity instanceof TaskInstance) {
                TaskInstance instance = (TaskInstance) entity;
                Set<UUID> kept = ids(instance.getTaskScheduleCollection());
                List<TaskSchedule> stored = em.createQuery("SELECT x FROM TaskSchedule x WHERE x.taskInstance = :i",
                        TaskSchedule.class).setParameter("i", instance).getResultList();
                for (TaskSchedule schedule : stored) {
                    if (!kept.contains(schedule.getId())) {
                        clearReferences(em, TaskExecutionContext.class, "taskSchedule", schedule);
                    }
                }
            }
            T merged = em.merge(entity);
            if (merged instanceof Agent) {
                removeDropped(em, GroupAgentPermission.class, "agent", merged,
                        ((Agent) merged).getGroupAgentPermissions());
                removeDropped(em, UserAgentPermission.class, "agent", merged,
                        ((Agent) merged).getUserAgentPermissions());
            } else if (merged instanceof Group) {
                removeDropped(em, GroupAgentPermission.class, "group", merged,
                        ((Group) merged).getGroupAgentPermissions());
            }
            return merged;
        });
    }

    private static Set<UUID> ids(Collection<? extends BaseEntity> entities) {
        Set<UUID> ids = new HashSet<UUID>();
        for (BaseEntity e : entities) {
            ids.add(e.getId());
        }
        return ids;
    }

    /** Deletes the children of owner (by property) that are no longer in its collection. */
    private static void removeDropped(EntityManager em, Class<? extends BaseEntity> cls, String property,
            Object owner, Collection<? extends BaseEntity> kept) {
        Set<UUID> keptIds = ids(kept);
        for (BaseEntity child : em.createQuery("SELECT x FROM " + entityName(em, cls) + " x WHERE x." + property
                + " = :owner", cls).setParameter("owner", owner).getResultList()) {
            if (!keptIds.contains(child.getId())) {
                em.remove(child);
            }
        }
    }

    /**
     * Saves a new entity. Its id was assigned at construction, so the caller's instance keeps it; it is
     * saved as merge does (cascading as merge), the instance stays detached.
     */
    public static void persist(Object entity) {
        merge(entity);
    }

    /**
     * Deletes an entity. Task history keeps its runs: their references to a removed agent, task instance
     * or schedule are cleared, as are other references to a removed agent, disk safe or volume; a removed
     * user leaves its groups, volumes and agent permissions. An agent that a policy uses is not removed: the
     * policy's reference to it fails the commit, as a foreign key does.
     */
    public static void remove(Object entity) {
        run(true, em -> {
            Object id = em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
            Object managed = em.find(entity.getClass(), id);
            if (managed == null) {
                return null;
            }
            if (managed instanceof Agent) {
                clearReferences(em, TaskExecutionContext.class, "agent", managed);
                clearReferences(em, DiskSafePointer.class, "agent", managed);
            } else if (managed instanceof TaskInstance) {
                for (TaskSchedule schedule : ((TaskInstance) managed).getTaskScheduleCollection()) {
                    clearReferences(em, TaskExecutionContext.class, "taskSchedule", schedule);
                }
                clearReferences(em, TaskExecutionContext.class, "taskInstance", managed);
            } else if (managed instanceof TaskSchedule) {
                clearReferences(em, TaskExecutionContext.class, "taskSchedule", managed);
            } else if (managed instanceof DiskSafePointer) {
                clearReferences(em, DiskSafeTaskInstance.class, "diskSafePointer", managed);
            } else if (managed instanceof Volume) {
                clearReferences(em, DiskSafePointer.class, "volume", managed);
            } else if (managed instanceof User) {
                User user = (User) managed;
                for (Group group : user.getGroups()) {
                    group.getUsers().remove(user);
                }
                for (Volume volume : user.getVolumes()) {
                    volume.getUsers().remove(user);
                }
                clearReferences(em, User.class, "parentUser", managed);
                em.createQuery("DELETE FROM UserAgentPermission x WHERE x.user = :user").setParameter("user", user)
                        .executeUpdate();
            }
            em.remove(managed);
            return null;
        });
    }

    private static void clearReferences(EntityManager em, Class<?> cls, String property, Object target) {
        em.createQuery("UPDATE " + entityName(em, cls) + " x SET x." + property + " = NULL WHERE x." + property
                + " = :target").setParameter("target", target).executeUpdate();
    }

    // ---- defaults ----

    /** @return the agent of a single-agent edition: the first agent by hostname, or null */
    public static Agent getDefaultAgent() {
        List<Agent> agents = findByQuery("SELECT x FROM Agent AS x ORDER BY x.hostname", null, 0, 1);
        return agents.isEmpty() ? null : agents.get(0);
    }

    /** @return the administrator of "user options": the first superuser by username, or null */
    public static User getDefaultUser() {
        List<User> users = findByQuery("SELECT x FROM User AS x WHERE x.superUser = true ORDER BY x.username", null,
                0, 1);
        return users.isEmpty() ? null : users.get(0);
    }

    public static int getAgentCount() {
        return ((Long) getSingleResultForQuery("SELECT COUNT(x) FROM Agent AS x")).intValue();
    }
}
