/*
 * Maps a recovery point member's backup type to an icon URL. It reuses the image names and icon
 * size statically imported from DeviceStatsDetailImageURLConverter, so both views show the same
 * pictures.
 */
package com.dalralin.backup.server.web.converter;

import static com.dalralin.backup.server.web.converter.DeviceStatsDetailImageURLConverter.*;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.BackupType;
import com.dalralin.backup.server.web.ELFunctions;

/**
 * The image of a recovery point member's backup type, the same as in
 * DeviceStatsDetailImageURLConverter.
 */
public class RecoveryPointTypeImageURLConverter {

    public static String getImageURL(BackupType type) {
        // SEED and CHANGE_TRACKING each get their own image, and every other type gets the
        // block-scan image. The URL has the form /images/<size>/<name>.png, and a null type throws
        // NullPointerException at this switch.
        switch (type) {
        case SEED:
            return ELFunctions.getImageURL(DEVICE_IMAGE_INITIAL_REPLICA, ICON_SIZE);
        case CHANGE_TRACKING:
            return ELFunctions.getImageURL(DEVICE_IMAGE_CDP_REPLICA, ICON_SIZE);
        default:
            return ELFunctions.getImageURL(DEVICE_IMAGE_BLOCK_SCAN, ICON_SIZE);
        }
    }
}
