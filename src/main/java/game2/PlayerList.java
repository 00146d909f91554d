package game2;

import java.io.DataInputStream;
import java.io.IOException;

final class PlayerList {
    private byte playerCount;
    private Cursor[] players;
    public byte humanCount;
    
    public PlayerList() {
        this.players = new Cursor[6];
        for (int i = 0; i < this.players.length; ++i) {
            this.players[i] = new Cursor();
        }
    }

    public final void resetAll() {
        for (int i = 0; i < this.players.length; ++i) {
            this.players[i].reset();
        }
    }
    
    public final void read(final DataInputStream dataInputStream) throws IOException {
        final byte count = dataInputStream.readByte();
        if (count > this.players.length) {
            throw new IOException("player count out of range: " + count);
        }
        this.playerCount = count;
        this.humanCount = dataInputStream.readByte();
        for (int i = 0; i < this.playerCount; ++i) {
            final Cursor cursor = this.players[i];
            cursor.typeA = dataInputStream.readByte();
            if (cursor.typeA == 3) {
                cursor.typeB = dataInputStream.readByte();
                cursor.offsetX = dataInputStream.readInt();
                cursor.offsetY = dataInputStream.readInt();
                cursor.caption = dataInputStream.readUTF();
            }
            else if (cursor.typeA != 0) {
                cursor.typeB = (byte)Engine.randomInt(0, 25);
                cursor.offsetY = 1500;
                cursor.caption = dataInputStream.readUTF();
            }
        }
    }
    
    public final void applyPlayers() {
        for (int i = 0; i < this.playerCount; ++i) {
            if (this.players[i].typeA > 0) {
                if (this.players[i].offsetX == Engine.localClientId) {
                    Engine.currentPlayer = (byte)i;
                    this.players[i].typeA = 3;
                }
                else if (this.players[i].typeA == 3 || this.players[i].typeA == 6) {
                    this.players[i].typeA = 6;
                }
                else if (this.players[i].typeA != 1) {
                    this.players[i].typeA = 5;
                }
                if (i >= Engine.unitCount()) {
                    final Cursor cursor = this.players[i];
                    Engine.addUnit(cursor.caption, cursor.typeA, (byte)(-1), (short)cursor.typeB, false);
                    Engine.unitAt(Engine.unitCount() - 1).chips = cursor.offsetY;
                }
                else {
                    final Cursor cursor = this.players[i];
                    final Unit unit = Engine.unitAt(i);
                    unit.setType(cursor.typeA);
                    unit.avatar = (short)cursor.typeB;
                    if (cursor.typeA == 1) {
                        unit.speed = 2;
                    }
                }
            }
        }
    }
    
    public final String describe() {
        String text = " numTotalPlayers=" + this.playerCount + " numHumanPlayers=" + this.humanCount + "\n";
        for (int i = 0; i < this.playerCount; ++i) {
            text = new StringBuffer().append(text).append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("type=").append(this.players[i].typeA).toString()).append(", avatarId=").append(this.players[i].typeB).toString()).append(", clientId=").append(this.players[i].offsetX).toString()).append(", bankroll=").append(this.players[i].offsetY).toString()).append(", name=").append(this.players[i].caption).toString()).toString();
            text = new StringBuffer().append(text).append("\n").toString();
        }
        return text;
    }
}
