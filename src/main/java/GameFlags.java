import javax.microedition.lcdui.Graphics;

/**
 * SMS purchase pages, game states 8 to 19. Offer pages: 8, 9, 10 the shop's items, 15 the full
 * version, 16 the revive, 18 the grenade pack. Confirming one opens its sending state (12, 13, 17,
 * 19), which asks the SMS service once and shows the answer; the shop's answer is state 11. The
 * flags stay false until a paid answer. Picture /shop/S(n) belongs to state 8 + n.
 */
public class GameFlags {
    static boolean unlocked, weaponKey1, weaponKey2, hasBonusAmmo, hasWeapon;

    private Camera camera;
    private int page;                             // 发起购买的页面
    private boolean paid;                         // 短信结果
    private String result;                        // 结果文字，null 表示发送中
    private int ticks;                            // 发送或结果显示的帧数

    /** Offer text by game state - 8; null for the states that are no offer page. */
    private static final String[][] offers = {
        {"购买步枪", "步枪弹药增加"}, {"购买机枪", "机枪弹药增加"}, {"购买手雷", "关卡中可投掷手雷"}, null, null,
        null, null, {"试玩结束", "激活正式版", "继续后面的关卡"}, {"生命已用完", "购买复活", "增加一条生命"}, null,
        {"手雷礼包", "补给手雷100颗"}};

    public GameFlags(Camera camera) {
        this.camera = camera;
    }

    /** Shop item pages 8-10; 11 shows the answer over the item page. */
    final void updateIntro() {
        if (Camera.gameState == 11) {
            updateSending();
        } else {
            updateOffer(12);
        }
    }

    final void updateRecords() {
        updateSending();
    }

    final void updateRevive() {
        updateSending();
    }

    final void updateSettings() {
        updateOffer(17);
    }

    final void updateRank() {
        updateOffer(13);
    }

    final void updateModeSwitch() {
        updateSending();
    }

    final void updateNotice() {
        updateOffer(19);
    }

    final void updateExit() {
        updateSending();
    }

    // 左软键或5键购买，右软键返回
    private void updateOffer(int sending) {
        page = Camera.gameState;
        paid = false;
        result = null;
        ticks = 0;
        if (Camera.wasPressed(16) || Camera.wasPressed(4096)) {
            Camera.changeState(sending);
        } else if (Camera.wasPressed(8192)) {
            leave();
        }
    }

    /**
     * Half a second after sending, the answer comes; a paid one turns on the flag of its page.
     * The answer stays 2 s or until a key, then the page goes back its way.
     */
    private void updateSending() {
        ticks++;
        if (result != null) {
            if (ticks > 20 || Camera.pressedKeys != 0) {
                leave();
            }
            return;
        }
        if (ticks < 5) {
            return;
        }
        ticks = 0;
        paid = SmsPayment.send(page);
        result = paid ? "购买成功" : "购买失败";
        if (paid) {
            switch (page) {
                case 8:
                    weaponKey1 = true;
                    break;
                case 9:
                    weaponKey2 = true;
                    break;
                case 10:
                    hasWeapon = true;
                    break;
                case 15:
                    unlocked = true;
                    break;
                case 16:
                    Camera.lives++;
                    break;
                case 18:
                    hasBonusAmmo = true;
                    break;
                default:
                    break;
            }
        }
        if (page <= 10) {
            Camera.changeState(11);
        }
    }

    /**
     * Shop items back to the shop; the full version to the next stage, unpaid to the main menu
     * (the door is used up); the revive to play, unpaid to the fail screen; the pack to play.
     */
    private void leave() {
        switch (page) {
            case 15:
                if (!paid) {
                    camera.changeScreen(5);
                    camera.setSubScreen(0);
                    return;
                }
                Camera.changeState(0);
                camera.onStageEvent(0);
                return;
            case 16:
                Camera.changeState(paid ? 0 : 4);
                return;
            case 18:
                Camera.changeState(0);
                return;
            default:
                Camera.changeState(7);
                return;
        }
    }

    final void paintIntro(Graphics g) {
        paintOffer(g, Camera.gameState == 11 ? page : Camera.gameState);
    }

    /**
     * Sending states and the shop's answer: a panel saying sending, bought or failed. State 11
     * draws it over the item page, the others on black.
     */
    final void paintPanel(Graphics g) {
        int x = Camera.screenWidth >> 1;
        int y = Camera.screenHeight - 140;
        g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
        g.setColor(0);
        if (Camera.gameState != 11) {
            g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
        }
        g.fillRect(20, y, Camera.screenWidth - 40, 80);
        g.drawImage(Camera.shopImages[Camera.gameState - 8], x, y + 5, 17);
        g.setFont(Camera.gameFont);
        g.setColor(16777215);
        g.drawString(result == null ? "正在发送短信..." : result, x, y + 45, 17);
    }

    final void paintSettings(Graphics g) {
        paintOffer(g, 15);
    }

    final void paintRank(Graphics g) {
        paintOffer(g, 16);
    }

    final void paintNotice(Graphics g) {
        paintOffer(g, 18);
    }

    // 商品图片、说明文字和软键
    private static void paintOffer(Graphics g, int state) {
        g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
        g.drawImage(Camera.shopImages[state - 8], Camera.screenWidth >> 1, 40, 17);
        g.setFont(Camera.gameFont);
        g.setColor(16777215);
        String[] lines = offers[state - 8];
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], Camera.screenWidth >> 1, 100 + i * Camera.gameFont.getHeight(), 17);
        }
        if (Camera.gameState == state) {
            g.drawString("购买", 5, Camera.screenHeight - 5, 36);
            g.drawString("返回", Camera.screenWidth - 5, Camera.screenHeight - 5, 40);
        }
    }
}
