import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the game and keeps its progress.
 *
 * The progress is one record: the sound setting, each track's two records (time, driver), then
 * each slot's name, money, next track, colour, five upgrade levels and twelve track results.
 */
public class TFATF extends MIDlet {
    public GameCanvas canvas;
    private RecordStore store;
    // The slot whose car is on cars[0]: set when a used slot is loaded or a new driver is made.
    private int carSlot = -1;

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            // The intro page stays about three seconds: run counts this up to 0, then opens the menu.
            canvas.introTicks = -180;
            loadGame();
            // Started before it is shown: showNotify may come before the canvas is current.
            canvas.resumeGame();
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.resumeGame();
        }
    }

    public void pauseApp() {
        canvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        // Stops the game loop, which would otherwise take the exit key again.
        canvas.pauseGame();
        saveGame();
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        notifyDestroyed();
    }

    // A fresh game has every slot empty (named text[0]) and every track locked; the saved record,
    // when there is one, is read over it.
    void loadGame() {
        GameCanvas c = canvas;
        c.driverNames = new String[3];
        c.money = new int[3];
        c.currentTrack = new byte[3];
        c.savedUpgrades = new byte[3][5];
        c.trackResults = new byte[3][12];
        c.lapDrivers = new String[12][2];
        c.bestTimes = new long[12][2];
        for (int slot = 0; slot < 3; slot++) {
            c.driverNames[slot] = c.text[0];
            for (int track = 0; track < 12; track++) {
                c.trackResults[slot][track] = -1;
            }
        }
        for (int track = 0; track < 12; track++) {
            c.lapDrivers[track][0] = "";
            c.lapDrivers[track][1] = "";
        }
        try {
            store = RecordStore.openRecordStore("TFATF", true);
            c.loaded = true;
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                GameCanvas.soundOn = in.readBoolean();
                for (int track = 0; track < 12; track++) {
                    for (int kind = 0; kind < 2; kind++) {
                        c.bestTimes[track][kind] = in.readLong();
                        c.lapDrivers[track][kind] = in.readUTF();
                    }
                }
                for (int slot = 0; slot < 3; slot++) {
                    c.driverNames[slot] = in.readUTF();
                    c.money[slot] = in.readInt();
                    c.currentTrack[slot] = in.readByte();
                    c.carColours[slot] = in.readByte();
                    in.readFully(c.savedUpgrades[slot]);
                    in.readFully(c.trackResults[slot]);
                }
                in.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void saveGame() {
        GameCanvas c = canvas;
        if (c.gameState == 19) {
            carSlot = c.selectedSlot;
        }
        // In the main menu selectedSlot may just have been moved to while cars[0] is another slot's car.
        if (carSlot == c.selectedSlot) {
            c.saveCarUpgrades();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(GameCanvas.soundOn);
            for (int track = 0; track < 12; track++) {
                for (int kind = 0; kind < 2; kind++) {
                    out.writeLong(c.bestTimes[track][kind]);
                    out.writeUTF(c.lapDrivers[track][kind]);
                }
            }
            for (int slot = 0; slot < 3; slot++) {
                out.writeUTF(c.driverNames[slot]);
                out.writeInt(c.money[slot]);
                out.writeByte(c.currentTrack[slot]);
                out.writeByte(c.carColours[slot]);
                out.write(c.savedUpgrades[slot]);
                out.write(c.trackResults[slot]);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Called when a used slot is loaded: its saved car goes back on cars[0].
    public void saveSlot(byte slot) {
        carSlot = slot;
        canvas.loadCarUpgrades();
    }
}
