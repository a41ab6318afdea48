package com.dalralin.backup.server.facade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.net.AgentConnection;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;

/**
 * Server-side calls on agents: the policies that use an agent, and what the agent itself answers
 * over an {@link AgentConnection}. An agent nobody answers for gives Errors.UI.could-not-connect-to-agent.
 */
public class AgentFacade {

    /** Block size reported for a device folder's file system */
    private static final long BLOCK_SIZE = 4096L;

    private AgentFacade() {
    }

    /**
     * @return the data protection policy task instances that back up the given agent
     */
    public static List<TaskInstance> getDataProtectionPolicies(Agent agent) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("agent", agent);
        params.put("taskClass", DataProtectionPolicyTask.class);
        return EntityManagerFacade.findByQuery(
                "SELECT x FROM DiskSafeTaskInstance AS x WHERE x.agent = :agent AND x.taskClass = :taskClass", params,
                0, -1);
    }

    /**
     * @return the agent's devices: one per device folder, with its file system's size and mount point
     */
    public static List<Device> getDevicesFromAgent(Agent agent) throws AgentException {
        try (AgentConnection connection = AgentConnection.open(agent)) {
            List<Device> devices = new ArrayList<Device>();
            for (RestoreProto.DeviceInfo info : connection.getDevices()) {
                FileSystemProperties properties = new FileSystemProperties();
                properties.setBlockSize(BLOCK_SIZE);
                properties.setNumberOfBlocks(info.getCapacity() / BLOCK_SIZE);
                properties.setFreeBlocks(info.getFree() / BLOCK_SIZE);
                properties.setAllocatedBlocks((info.getCapacity() - info.getFree()) / BLOCK_SIZE);
                properties.getMountPointsList().add(info.getMountPoint());

                Device device = new Device();
                device.setUniqueID(info.getPath());
                device.setContentType(Device.ContentType.EXT3);
                device.setDeviceType(Device.DeviceType.DISK);
                device.setLastDevicePath(info.getPath());
                device.setLastDeviceSize(info.getCapacity());
                device.setLastFileSystemProperties(properties);
                devices.add(device);
            }
            return devices;
        } catch (IOException e) {
            throw requestFailed(agent, e);
        }
    }

    /**
     * Lists one directory of the agent.
     * @return its entries, with absolute '/'-separated paths
     */
    public static List<RestoreProto.FileInfo> getFileInfoList(Agent agent, String path) throws AgentException {
        return getFileInfoList(agent, path, 0);
    }

    /**
     * Lists one directory of the agent, at most limit entries (0 for all).
     * @return its entries, with absolute '/'-separated paths
     */
    public static List<RestoreProto.FileInfo> getFileInfoList(Agent agent, String path, int limit)
            throws AgentException {
        try (AgentConnection connection = AgentConnection.open(agent)) {
            return connection.listDirectory(path, limit);
        } catch (IOException e) {
            throw requestFailed(agent, e);
        }
    }

    /**
     * Asks the agent its operating system and keeps the answer on the stored agent.
     * @return the operating system the agent runs on
     */
    public static Agent.AgentOSType getOSTypeFromAgent(Agent agent) throws AgentException {
        try (AgentConnection connection = AgentConnection.open(agent)) {
            agent.setAgentOSType(connection.getOSType());
            EntityManagerFacade.merge(agent);
            return agent.getAgentOSType();
        } catch (IOException e) {
            throw requestFailed(agent, e);
        }
    }

    /**
     * @param devices not used: the roots are always those of all the agent's devices
     * @return the root paths of the agent's devices, the top level of the exclude browser
     */
    public static List<String> getRootFileSystemPaths(Agent agent, List<Device> devices) throws AgentException {
        try (AgentConnection connection = AgentConnection.open(agent)) {
            List<String> paths = new ArrayList<String>();
            for (RestoreProto.DeviceInfo info : connection.getDevices()) {
                paths.add(info.getPath());
            }
            return paths;
        } catch (IOException e) {
            throw requestFailed(agent, e);
        }
    }

    /**
     * Makes the agent forget the server public key it trusts, so it accepts this server's key anew.
     */
    public static void resetPublicKey(Agent agent) throws AgentException {
        try (AgentConnection connection = AgentConnection.open(agent)) {
            connection.resetPublicKey();
        } catch (IOException e) {
            throw requestFailed(agent, e);
        }
    }

    /** @return the error for a request the agent could not complete */
    private static AgentException requestFailed(Agent agent, IOException e) {
        return new AgentException(e, "Errors.UI.agent-request-failed", agent.getHostname(), agent.getPortNumber());
    }
}
