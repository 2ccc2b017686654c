/*
 * Drives LynkStoreInstaller against VehicleStandIn cars on loopback, with the account server
 * supplying the APK and the session. Every message the installer reports goes into log, so tests
 * can check it. Each car records installs, grants, app ops and started activities, and writes
 * pushed files under root, where the tests read them back. All cars and the account server are
 * stopped after each test.
 */
package store.stefano.lynkinstaller

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.VehicleStandIn
import store.stefano.lynkinstaller.adb.LynkStoreInstaller
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthSessionTransfer

class VehicleTest {
    private val root = Files.createTempDirectory("car").toFile()
    private val apkDir = StandIns.apkDir()
    private val account = StandIns.account(apkDir)
    private val cars = mutableListOf<VehicleStandIn>()
    private val log = mutableListOf<String>()
    private val installer = LynkStoreInstaller { log += it }

    /**
     * Port 0 is passed for both the ADB and the pairing port, so each car gets free ones. "482913"
     * is the only code that pairing accepts. storeUsers are the users who already have the store.
     */
    private fun car(vin: String? = VIN, vinPlace: String = "property", storeUsers: Set<Int> = setOf(11)) =
        VehicleStandIn("127.0.0.1", 0, 0, "482913", vin, vinPlace, 10, storeUsers, root).start().also { cars += it }

    @AfterEach
    fun stop() {
        account.stop()
        cars.forEach { it.stop() }
    }

    @Test
    fun `connect reaches the car, and a refused port says so`() {
        assertNull(installer.connect("127.0.0.1", car().adbPort.toString()))
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals("ADB not connected to 127.0.0.1", installer.connect("127.0.0.1", closedPort.toString()))
    }

    @Test
    fun `install puts the store on the car for the driver and the passenger and hands over the session`() {
        val car = car()
        val auth = AuthManager()
        auth.signIn(StandIns.USER, StandIns.PASSWORD)
        val session = auth.sessionPayload()!!

        // null means the whole install, including the session handover, succeeded.
        assertNull(installer.installStore("127.0.0.1", car.adbPort.toString(), session))

        // The car starts with the store for user 11 only; after the install, users 10 and 11 both
        // hold it.
        assertEquals(setOf(10, 11), car.installedFor[STORE])
        for (user in listOf(10, 11)) {
            assertTrue("$user $STORE android.permission.INTERACT_ACROSS_USERS_FULL" in car.grants)
            assertEquals("allow", car.appOps["$user $STORE MANAGE_EXTERNAL_STORAGE"])
        }
        assertTrue("VIN: $VIN" in log)
        // The car writes pushed files under root at the remote path, so the leading slash is
        // dropped to join the two.
        val pushed = File(root, AuthSessionTransfer.remoteBootstrapPath(10).removePrefix("/"))
        assertEquals(AuthSessionTransfer.toJson(session), pushed.readText())
        // LoginActivity is started for user 10 only.
        assertEquals(listOf("10 $STORE/.LoginActivity"), car.started)
    }

    @Test
    fun `a store without its login screen fails the session transfer but stays installed`() {
        // The old APK is removed, so the catalog can only offer the copy whose manifest has no
        // LoginActivity.
        File(apkDir, "lynkstore-1.2.0.apk").delete()
        StandIns.apkDir(withLoginActivity = false).listFiles()!!.forEach { it.copyTo(File(apkDir, it.name)) }
        val car = car(storeUsers = emptySet())
        val auth = AuthManager()
        auth.signIn(StandIns.USER, StandIns.PASSWORD)

        assertEquals(Strings.logAuthTransferFailed, installer.installStore("127.0.0.1", car.adbPort.toString(), auth.sessionPayload()))
        // The store stays installed for user 10 after the handover fails, and user 11 does not get
        // it.
        assertEquals(setOf(10), car.installedFor[STORE])
    }

    @Test
    fun `uninstall removes the store for the driver and the passenger`() {
        val car = car(storeUsers = setOf(10, 11))
        assertNull(installer.uninstallStore("127.0.0.1", car.adbPort.toString()))
        assertEquals(emptySet<Int>(), car.installedFor[STORE])
    }

    @Test
    fun `uninstall fails while another user keeps the store`() {
        // User 0 also holds the store, and the car answers that uninstall with code 1.
        val car = car(storeUsers = setOf(0, 10))
        assertEquals("Uninstall failed (code 1)", installer.uninstallStore("127.0.0.1", car.adbPort.toString()))
    }

    @Test
    fun `the VIN is read from a property, a setting or the property dump`() {
        for (place in listOf("property", "setting", "dump")) {
            val port = car(vinPlace = place).adbPort.toString()
            // A fresh installer with an empty callback is used; the third argument only labels
            // which place failed.
            assertEquals(VIN, LynkStoreInstaller {}.readVehicleVin("127.0.0.1", port), place)
        }
    }

    @Test
    fun `a car without a VIN gives none`() {
        // logResult = true makes a missing VIN show up in the log as "not detected".
        assertNull(installer.readVehicleVin("127.0.0.1", car(vin = null).adbPort.toString(), logResult = true))
        assertEquals("VIN: not detected", log.last())
    }

    @Test
    fun `pairing accepts only the car's code`() {
        val pairPort = car().pairPort.toString()
        assertNull(installer.pair("127.0.0.1", pairPort, "482913"))
        assertEquals("Pairing failed (code 1)", installer.pair("127.0.0.1", pairPort, "111111"))
    }

    private companion object {
        const val VIN = "L6T78F4E5NK123456"
        const val STORE = "store.stefano.appstore"
    }
}
