/*
 * Keeps six reusable Cursor slots. read fills them from a stream, and applyPlayers then copies
 * them into the engine's units, so read must run first. Slots are reused across reads, so any
 * field a record does not carry keeps its earlier value unless resetAll has cleared it. describe
 * renders the read state as text, one line per player.
 */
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
        // Only the upper bound is checked. A negative signed count passes and makes every later
        // loop over playerCount run zero times.
        if (count > this.players.length) {
            throw new IOException("player count out of range: " + count);
        }
        this.playerCount = count;
        this.humanCount = dataInputStream.readByte();
        for (int i = 0; i < this.playerCount; ++i) {
            final Cursor cursor = this.players[i];
            cursor.type = dataInputStream.readByte();
            // Type 3 records carry avatar, client id, bankroll and name. Any other nonzero type
            // carries only a name and gets a random avatar and a 1500 bankroll. Type 0 reads
            // nothing more and leaves the slot as it was.
            if (cursor.type == 3) {
                cursor.avatar = dataInputStream.readByte();
                cursor.clientId = dataInputStream.readInt();
                cursor.bankroll = dataInputStream.readInt();
                cursor.name = dataInputStream.readUTF();
            }
            else if (cursor.type != 0) {
                cursor.avatar = (byte)Engine.randomInt(0, 25);
                cursor.bankroll = 1500;
                cursor.name = dataInputStream.readUTF();
            }
        }
    }
    
    public final void applyPlayers() {
        for (int i = 0; i < this.playerCount; ++i) {
            // Types are remapped. The slot whose client id matches the local one becomes type 3
            // and sets the current player, other type 3 or 6 slots become 6, type 1 stays 1, and
            // any other positive type becomes 5.
            if (this.players[i].type > 0) {
                if (this.players[i].clientId == Engine.localClientId) {
                    Engine.currentPlayer = (byte)i;
                    this.players[i].type = 3;
                }
                else if (this.players[i].type == 3 || this.players[i].type == 6) {
                    this.players[i].type = 6;
                }
                else if (this.players[i].type != 1) {
                    this.players[i].type = 5;
                }
                // Slots past the existing unit count add a new unit with the cursor's bankroll as
                // chips. Existing units get their type and avatar updated but keep their chips,
                // and type 1 also sets speed to 2.
                if (i >= Engine.unitCount()) {
                    final Cursor cursor = this.players[i];
                    Engine.addUnit(cursor.name, cursor.type, (byte)(-1), (short)cursor.avatar, false);
                    Engine.unitAt(Engine.unitCount() - 1).chips = cursor.bankroll;
                }
                else {
                    final Cursor cursor = this.players[i];
                    final Unit unit = Engine.unitAt(i);
                    unit.setType(cursor.type);
                    unit.avatar = (short)cursor.avatar;
                    if (cursor.type == 1) {
                        unit.speed = 2;
                    }
                }
            }
        }
    }
    
    public final String describe() {
        String text = " numTotalPlayers=" + this.playerCount + " numHumanPlayers=" + this.humanCount + "\n";
        for (int i = 0; i < this.playerCount; ++i) {
            text = new StringBuffer().append(text).append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("type=").append(this.players[i].type).toString()).append(", avatarId=").append(this.players[i].avatar).toString()).append(", clientId=").append(this.players[i].clientId).toString()).append(", bankroll=").append(this.players[i].bankroll).toString()).append(", name=").append(this.players[i].name).toString()).toString();
            text = new StringBuffer().append(text).append("\n").toString();
        }
        return text;
    }
}
