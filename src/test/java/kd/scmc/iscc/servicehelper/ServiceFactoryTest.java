/*
 * Checks that ServiceFactory gives one shared instance whether asked by name or by interface type,
 * and that an unknown name fails with a KDBizException naming it.
 */
package kd.scmc.iscc.servicehelper;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.scmc.iscc.mservice.IsccRecordService;
import kd.scmc.iscc.mservice.impl.IsccRecordServiceImpl;

class ServiceFactoryTest {

    @Test
    void givesOneInstanceByNameAndByTypeAndNamesAnUnknownService() {
        Object byName = ServiceFactory.getService("IsccRecordService");
        assertInstanceOf(IsccRecordServiceImpl.class, byName);
        // assertSame, not assertEquals: lookups by name and by type must return the very same
        // object.
        assertSame(byName, ServiceFactory.getService(IsccRecordService.class));
        KDBizException e = assertThrows(KDBizException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertTrue(e.getMessage().contains("NoSuchService"));
    }
}
