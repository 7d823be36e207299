// Stand-in for the UVC library's USBMonitor: reports the host's USB devices and opens those the app may use.
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches attach/detach through the context, reports the devices the UsbManager lists on register(), and opens a
 * device when permission is held. Callbacks run on the given handler's thread.
 */
public final class USBMonitor {
    private final Context context;
    private final OnDeviceConnectListener listener;
    private final Handler handler;
    private final UsbManager usbManager;
    private final List<UsbControlBlock> openBlocks = new ArrayList<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            if (device == null) return;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                listener.onDetach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener, Handler handler) {
        this.context = context;
        this.listener = listener;
        this.handler = handler;
        this.usbManager = context.getSystemService(UsbManager.class);
    }

    public synchronized void register() {
        if (registered) return;
        registered = true;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            handler.post(() -> listener.onAttach(device));
        }
    }

    /** Opens the device when the app holds permission for it (onDeviceOpen), else reports onCancel. */
    public void requestPermission(UsbDevice device) {
        // Without permission this stub reports onCancel at once, whereas the real monitor asks the
        // user through UsbManager.requestPermission and reports the answer.
        if (!usbManager.hasPermission(device)) {
            handler.post(() -> listener.onCancel(device));
            return;
        }
        // No UsbDeviceConnection is opened here, whereas the real control block opens the device
        // through UsbManager.
        UsbControlBlock block = new UsbControlBlock(this, device);
        synchronized (this) {
            openBlocks.add(block);
        }
        handler.post(() -> listener.onDeviceOpen(device, block, true));
    }

    public synchronized void destroy() {
        if (registered) context.unregisterReceiver(receiver);
        registered = false;
        for (UsbControlBlock block : new ArrayList<>(openBlocks)) block.close(true);
    }

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDeviceClose(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);

        default void onError(UsbDevice device, USBException e) {}
    }

    /** An opened device. It keeps the camera's control values while it stays open. */
    public static final class UsbControlBlock {
        private final USBMonitor monitor;
        final UsbDevice device;
        final UVCControl control = new UVCControl();
        volatile boolean closed;

        UsbControlBlock(USBMonitor monitor, UsbDevice device) {
            this.monitor = monitor;
            this.device = device;
        }

        /** Closes the device; onDeviceClose follows unless isSilent. */
        public void close(boolean isSilent) {
            synchronized (monitor) {
                if (closed) return;
                closed = true;
                monitor.openBlocks.remove(this);
            }
            if (!isSilent) monitor.handler.post(() -> monitor.listener.onDeviceClose(device, this));
        }
    }

    public static class USBException extends Exception {
        public USBException(int code, String message) {
            super(message);
        }
    }
}
