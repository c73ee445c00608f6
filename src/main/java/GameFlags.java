import javax.microedition.lcdui.Graphics;

public class GameFlags {
    static boolean unlocked, weaponKey1, weaponKey2, hasBonusAmmo, hasWeapon;

    public GameFlags(Camera camera) {
    }

    final void updateIntro() {
    }

    final void updateRecords() {
    }

    final void updateRevive() {
    }

    final void updateSettings() {
    }

    final void updateRank() {
    }

    final void updateModeSwitch() {
    }

    final void updateNotice() {
    }

    final void updateExit() {
    }

    final void paintIntro(Graphics g) {
    }

    final void paintPanel(Graphics g) {
    }

    final void paintSettings(Graphics g) {
    }

    final void paintRank(Graphics g) {
    }

    final void paintNotice(Graphics g) {
    }
}
