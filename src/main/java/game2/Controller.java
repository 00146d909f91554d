package game2;

public final class Controller {
    TileAnimator drawState;
    int minBet;
    int maxBet;
    int pot;
    int turnIndex;
    boolean active;
    int lastAction;
    int wins;
    
    public Controller() {
        this.pot = 0;
        this.turnIndex = 0;
        this.minBet = 0;
        this.maxBet = 0;
        this.active = true;
        this.lastAction = 0;
        this.wins = 0;
        this.drawState = new TileAnimator();
    }
}
