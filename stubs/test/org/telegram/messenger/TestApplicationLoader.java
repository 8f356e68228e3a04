/*
 * Stand-in setup for every run that starts the app under Robolectric (the host driver and the
 * tests): Robolectric takes this "Test" + ApplicationLoader class in place of the manifest's. Before
 * the app starts it points BuildVars' fork hosts at PawgramHostsStandIn on this machine, makes this
 * JVM trust their issuer (R.raw.pawgram_route_ca, as a device trusts the real hosts' issuer) and
 * feeds the microphone from stubs/voice.wav (WavMic). As a device does for a new process, it starts
 * the manifest's content providers before onCreate (FirebaseInitProvider sets up the default
 * FirebaseApp afresh), and installs Play services (PlayServicesStandIn, from stubs/pnv.json). The
 * device's media store is StandInMediaStore (the images in stubs/gallery), and reading it is
 * allowed; the files in stubs/downloads are the device's Downloads folder, those in stubs/conformance
 * the widget conformance pages in the app's external files. Widgets take the
 * engine's in-process path (WidgetSandboxSession.setInProcessEngine); the isolated one
 * (ShadowIsolatedServiceBinding) is for the tests and debug screens that ask for it.
 */
package org.telegram.messenger;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.pnv.PlayServicesStandIn;

import org.telegram.tgnet.PawgramHostsStandIn;
import org.telegram.ui.Dictation.WavMic;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TestApplicationLoader extends ApplicationLoader {

    private static android.media.MediaCodecInfo.CodecProfileLevel profileLevel() {
        android.media.MediaCodecInfo.CodecProfileLevel level = new android.media.MediaCodecInfo.CodecProfileLevel();
        level.profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        return level;
    }

    @Override
    public void onCreate() {
        PawgramHostsStandIn.point();
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            try (InputStream in = getResources().openRawResource(R.raw.pawgram_route_ca)) {
                store.setCertificateEntry("local", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            FirebaseApp.clearInstancesForTest();
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        WavMic.install();
        try {
            // each start stands for a new process: Robolectric drops every looper's queued
            // messages when a test ends, as a process's death does, and the statics whose queued
            // work was dropped start afresh too (a pass load left waiting for its reply; the feed
            // events' outboxes, whose flush or answer may be gone; the widgets' registry, whose
            // sessions' frames may be; the notification centers' animation locks, whose release
            // may be; the gallery store, whose load may be; the wallets, whose state and seqno may
            // be; Play services' API manager and client supervisor, whose connection steps may be)
            Object[][] maps = {{org.telegram.utils.file.pkpass.PkPassLoader.class, "pending"}, {FeedReports.class, "outboxes"}, {org.telegram.utils.twidget.WidgetMedia.class, "entries"}};
            for (Object[] map : maps) {
                ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField((Class<?>) map[0], (String) map[1])).clear();
            }
            java.lang.reflect.Field centers = NotificationCenter.class.getDeclaredField("instances");
            java.lang.reflect.Field locks = NotificationCenter.class.getDeclaredField("animationLocks");
            java.lang.reflect.Field delayed = NotificationCenter.class.getDeclaredField("delayedPosts");
            centers.setAccessible(true);
            locks.setAccessible(true);
            delayed.setAccessible(true);
            android.util.SparseArray<?> all = (android.util.SparseArray<?>) centers.get(null);
            for (int i = 0; i < all.size(); i++) {
                ((android.util.SparseArray<?>) locks.get(all.valueAt(i))).clear();
                ((java.util.List<?>) delayed.get(all.valueAt(i))).clear();
            }
            for (Class<?> singleton : new Class<?>[]{org.telegram.utils.gallery.GalleryStore.class, org.telegram.ui.Wallet.GramWallet.class, com.google.android.gms.common.api.internal.GoogleApiManager.class, com.google.android.gms.common.internal.GmsClientSupervisor.class}) {
                for (java.lang.reflect.Field field : singleton.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && singleton.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    } else if (field.getType() == singleton.arrayType()) {
                        field.setAccessible(true);
                        java.util.Arrays.fill((Object[]) field.get(null), null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // a new process's global queue is a new thread: an uncaught exception ends only that
        // thread here, not the process, and an earlier test's thread that died or still waits
        // would take this start's work and never run it
        Utilities.globalQueue.recycle();
        Utilities.globalQueue = new DispatchQueue("globalQueue");
        PlayServicesStandIn.install(this);
        org.robolectric.Robolectric.buildContentProvider(StandInMediaStore.class).create(android.provider.MediaStore.AUTHORITY);
        org.robolectric.Shadows.shadowOf(this).grantPermissions(android.Manifest.permission.CAMERA);
        if (!Boolean.getBoolean("standin.mediaRefused")) { // -Dstandin.mediaRefused: the user refused it
            org.robolectric.Shadows.shadowOf(this).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        }
        // the user allows the microphone when asked (tests that refuse it revoke it)
        org.robolectric.Shadows.shadowOf(this).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // the device's media player plays a file for as long as its audio lasts: the Opus writer
        // stand-in's files ("OggS", the sample rate, PCM16) by their length, an MP4 as long as its
        // longest track, any other file at once
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int ms = 0;
            try {
                java.lang.reflect.Field f = org.robolectric.shadows.util.DataSource.class.getDeclaredField("dataSource");
                f.setAccessible(true);
                byte[] b = java.nio.file.Files.readAllBytes(new File((String) f.get(source)).toPath());
                int rate = (b[4] & 0xFF) | (b[5] & 0xFF) << 8 | (b[6] & 0xFF) << 16;
                ms = b[0] == 'O' && rate > 0 ? (int) ((b.length - 8) / 2 * 1000L / rate) : 0;
                if (b.length > 8 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') {
                    for (ShadowMediaExtractorMp4.Track track : ShadowMediaExtractorMp4.read(new File((String) f.get(source)))) {
                        ms = Math.max(ms, (int) (track.durationUs / 1000));
                    }
                }
            } catch (Exception ignore) {
            }
            return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(ms, 0);
        });
        // the device's H.264 encoder (a round video's) and decoder, the decoder also by its name in the codec list
        org.robolectric.shadows.ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, new AvcPcm()));
        org.robolectric.shadows.ShadowMediaCodec.CodecConfig decoder = new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, new AvcPcm.Decoder());
        org.robolectric.shadows.ShadowMediaCodec.addDecoder(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, decoder);
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("standin.avc.decoder", decoder);
        android.media.MediaFormat avc = android.media.MediaFormat.createVideoFormat(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder().setName("standin.avc.decoder").setCapabilities(
                org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[]{profileLevel()})
                        .setColorFormats(new int[]{android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        File downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        File[] files = new File(new File("stubs/downloads").exists() ? "stubs/downloads" : "../stubs/downloads").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                downloads.mkdirs();
                java.nio.file.Files.copy(files[i].toPath(), new File(downloads, files[i].getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        // what a developer pushes for the widget conformance screen: stubs/conformance in the app's external files
        File[] pages = new File(new File("stubs/conformance").exists() ? "stubs/conformance" : "../stubs/conformance").listFiles();
        for (int i = 0; pages != null && i < pages.length; i++) {
            try {
                File conformance = new File(getExternalFilesDir(null), "conformance");
                conformance.mkdirs();
                java.nio.file.Files.copy(pages[i].toPath(), new File(conformance, pages[i].getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        // a phone has been on for a while: its uptime clock is well past the first second (the
        // widget backend's frame rate cap counts from it)
        if (android.os.SystemClock.elapsedRealtime() < 60_000) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(1));
        }
        // widgets run on the engine in this process
        org.telegram.utils.twidget.WidgetSandboxSession.setInProcessEngine(true);
        super.onCreate();
    }
}
