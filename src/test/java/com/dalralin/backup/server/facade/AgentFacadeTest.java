/*
 * Tests of AgentFacade against a StandInAgent serving temp folders as devices, against a port with
 * no listener, and against the database alone. The first two tests never persist their Agent and
 * do not call TestServer.get. policiesOfAnAgent saves two agents and a policy, and removes them
 * again in a finally block.
 */
package com.dalralin.backup.server.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalralin.agent.StandInAgent;
import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;

/**
 * What AgentFacade answers from the stand-in agent, and from the database.
 */
public class AgentFacadeTest {

    @Test
    public void answersFromTheAgent(@TempDir Path dev1, @TempDir Path dev2) throws Exception {
        Files.createDirectories(dev1.resolve("home/user"));
        Files.writeString(dev1.resolve("home/notes.txt"), "notes");
        // The agent serves dev1 and dev2, and both devices and root paths come back in that order.
        try (StandInAgent stand = TestServer.startAgent(dev1, dev2)) {
            Agent agent = new Agent("localhost", stand.getPort());

            assertEquals(Agent.AgentOSType.LINUX, AgentFacade.getOSTypeFromAgent(agent));

            List<Device> devices = AgentFacade.getDevicesFromAgent(agent);
            assertEquals(2, devices.size());
            Device device = devices.get(0);
            assertEquals(dev1.toString(), device.getUniqueID());
            assertTrue(device.isFileSystemContentType());
            assertTrue(device.isMounted());
            // The reported device size equals the total space of the file store holding dev1.
            assertEquals(Files.getFileStore(dev1).getTotalSpace(), device.getLastDeviceSize().longValue());

            assertEquals(List.of(dev1.toString(), dev2.toString()), AgentFacade.getRootFileSystemPaths(agent, null));

            // Listing home/ gives notes.txt first and the user folder second.
            List<RestoreProto.FileInfo> listing = AgentFacade.getFileInfoList(agent, dev1 + "/home/");
            assertEquals(dev1 + "/home/notes.txt", listing.get(0).getFilePath());
            assertEquals(RestoreProto.FileInfo.FileType.FT_DIRECTORY, listing.get(1).getFileType());
            // This overload with a trailing 1, on the path without the slash, yields one entry
            // here against two above.
            assertEquals(1, AgentFacade.getFileInfoList(agent, dev1 + "/home", 1).size());

            AgentFacade.resetPublicKey(agent);

            // The agent is reachable here, so a missing path gives the request-failed key, not the
            // could-not-connect key of nothingListening.
            AgentException ex = assertThrows(AgentException.class,
                    () -> AgentFacade.getFileInfoList(agent, dev2.resolve("missing").toString()));
            assertEquals("Errors.UI.agent-request-failed", ex.getMsgKey());
        }
    }

    @Test
    public void nothingListening() throws Exception {
        Agent agent = new Agent("localhost", TestServer.freePort());
        AgentException ex = assertThrows(AgentException.class, () -> AgentFacade.getDevicesFromAgent(agent));
        assertEquals("Errors.UI.could-not-connect-to-agent", ex.getMsgKey());
    }

    @Test
    public void policiesOfAnAgent() {
        TestServer.get();
        // These agents are never contacted, so the host names and port only need to tell the two
        // rows apart.
        Agent agent = new Agent("policy-agent.localhost", 1167);
        agent.setDescription("agent with a policy");
        Agent other = new Agent("no-policy-agent.localhost", 1167);
        other.setDescription("agent without a policy");
        DiskSafeTaskInstance policy = new DiskSafeTaskInstance();
        policy.setName("policy of the agent");
        policy.setTaskClass(DataProtectionPolicyTask.class);
        policy.setAgent(agent);
        EntityManagerFacade.persist(agent);
        EntityManagerFacade.persist(other);
        EntityManagerFacade.persist(policy);
        // Rows are found again by id and removed in finally, so other tests sharing the database
        // don't see them. The policy goes first, since it refers to agent.
        try {
            List<TaskInstance> policies = AgentFacade.getDataProtectionPolicies(agent);
            assertEquals(1, policies.size());
            assertEquals(policy.getId(), policies.get(0).getId());
            assertTrue(AgentFacade.getDataProtectionPolicies(other).isEmpty());
        } finally {
            EntityManagerFacade.remove(EntityManagerFacade.find(DiskSafeTaskInstance.class, policy.getId()));
            EntityManagerFacade.remove(EntityManagerFacade.find(Agent.class, agent.getId()));
            EntityManagerFacade.remove(EntityManagerFacade.find(Agent.class, other.getId()));
        }
    }
}
