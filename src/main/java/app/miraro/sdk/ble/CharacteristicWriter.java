/*
 * Background thread that, after a one-second pause, takes each queued byte array from the shared
 * GattCallback and writes it to the write characteristic, 100 ms apart.
 */
package app.miraro.sdk.ble;

public class CharacteristicWriter extends Thread {
    public final GattCallback gattCallback;

    public CharacteristicWriter(GattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public void run() {
        super.run();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        while (gattCallback.writerRunning) {
            try {
                byte[] data = gattCallback.writeQueue.take();
                gattCallback.writeCharacteristic.setValue(data);
                gattCallback.gatt.writeCharacteristic(gattCallback.writeCharacteristic);
                Thread.sleep(100);
            } catch (Exception e) {
                // Any failure, including an interrupt in take or sleep, stops the loop;
                // GattCallback starts a fresh writer on a later service discovery once
                // writerRunning is false.
                gattCallback.writerRunning = false;
                e.printStackTrace();
            }
        }
    }
}
