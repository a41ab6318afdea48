/*
 * Opens an AgentConnection to a StandInAgent serving one temporary device folder and checks the
 * protocol calls end to end over that single connection. The calls run in order: device listing,
 * then directory creation and file upload, then directory listings, then download. Uploaded and
 * downloaded bytes are compared with the copy on disk. Size and modification time come back
 * through the listing.
 */
package com.dalralin.backup.server.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalralin.agent.StandInAgent;
import com.dalralin.backup.server.TestServer;
import com.dalralin.backup.server.om.entity.Agent;

/**
 * The agent protocol, round trip against the stand-in agent.
 */
public class AgentConnectionTest {

    @Test
    public void roundTrip(@TempDir Path device, @TempDir Path outside) throws Exception {
        // 204817 bytes from a fixed seed, so the data is the same on every run.
        byte[] content = new byte[200 * 1024 + 17]; // several chunks, the last one partial
        new Random(5).nextBytes(content);
        long mtime = 1500000000000L;

        try (StandInAgent stand = TestServer.startAgent(device);
                AgentConnection connection = AgentConnection.open(new Agent("localhost", stand.getPort()))) {
            // The agent reports exactly one device: its path, the total space of its file store,
            // and a mount point that is a path prefix of it.
            List<RestoreProto.DeviceInfo> devices = connection.getDevices();
            assertEquals(1, devices.size());
            assertEquals(device.toString(), devices.get(0).getPath());
            assertEquals(Files.getFileStore(device).getTotalSpace(), devices.get(0).getCapacity());
            assertTrue(device.startsWith(devices.get(0).getMountPoint()));

            connection.makeDirectory(device + "/empty");
            // The folders restored and restored/a do not exist beforehand, so the upload has to
            // create them. The mtime is checked against the listing below.
            connection.writeFile(device + "/restored/a/file.bin", new ByteArrayInputStream(content), mtime);
            assertArrayEquals(content, Files.readAllBytes(device.resolve("restored/a/file.bin")));

            // At depth 0 the device root holds two entries, empty and restored, with empty first.
            // Passing 1 instead gives one entry.
            List<RestoreProto.FileInfo> listing = connection.listDirectory(device + "/", 0);
            assertEquals(2, listing.size());
            assertEquals(device + "/empty", listing.get(0).getFilePath());
            assertEquals(RestoreProto.FileInfo.FileType.FT_DIRECTORY, listing.get(0).getFileType());
            assertEquals(1, connection.listDirectory(device.toString(), 1).size());

            RestoreProto.FileInfo file = connection.listDirectory(device + "/restored/a", 0).get(0);
            assertEquals(RestoreProto.FileInfo.FileType.FT_FILE, file.getFileType());
            assertEquals(content.length, file.getSize());
            assertEquals(mtime, file.getMtime());

            try (InputStream in = connection.readFile(file.getFilePath())) {
                assertArrayEquals(content, in.readAllBytes());
            }
            // a stream closed early leaves the connection usable
            connection.readFile(file.getFilePath()).close();

            // the stand-in reads only inside its device folders; the connection stays usable after an error
            Files.writeString(outside.resolve("secret"), "x");
            assertThrows(IOException.class, () -> connection.readFile(outside.resolve("secret").toString()));
            assertEquals(2, connection.listDirectory(device.toString(), 0).size());
        }
    }
}
