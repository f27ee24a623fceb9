/*
 * Holds the game's Chinese display text as public static final String arrays, with no methods and
 * no state beyond these constants. Code reads entries by index, so the order and length of each
 * array are part of its contract. Many message arrays put single-space entries between lines of
 * text. Text lines are about eight characters wide, and words are split across entries. Menu
 * tables are rows of three strings: label, value and a "0" or "1" flag.
 */
package unnamed;

/**
 * Every member is a static final array. Final fixes only the array reference, so any code can
 * still assign into an element, and that change is seen by every later reader for the rest of the
 * run.
 */
public class StringTable {
    /**
     * Sentences run across entries mid-word: the entry ending "英格" continues with "兰国王" two
     * entries later. Removing or reordering one entry therefore garbles the prose around it.
     */
    public static final String[] storyText = {"主历1149年，成功", " ", "镇压异教徒的英格", " ", "兰国王自神圣领地", " ", "凯旋班师，他身后", " ",
                                              "跟随着六位骑士……", " ", "王宫大门外人头攒", " ", "动，人们翘首等待", " ",
                                              "归来的英雄，荣冠", " ", "的骑士和新的领主", " ", "",
                                              "正当其他五位骑士", " ", "载誉归还时，那个", " ", "撒克逊人却骑着马", " ",
                                              "来到舍伍德森林……", " "};
    public static final String[] noRaidGoldText = {""};
    public static final String[] emptyArmyText = {"让军队卸甲归田？", " "};
    /**
     * Three text lines with " " between them. Unlike reinforceText, the last line has no trailing
     * " ".
     */
    public static final String[] halfIncomeText = {"一些强盗半路设伏", " ", "拦劫了我方的收税", " ", "官，本月收入减半"};
    public static final String[] reinforceText = {"三位撒克逊骑士自", " ", "德意志渡海，抵达", " ", "英格兰，加入我军",
                                                    " "};
    public static final String[] rivalReinforceText = {"三位来自法兰西的", " ", "野蛮骑士最近投靠", " "};
    public static final String[] siegeLostText = {"诺尔曼贼军乘机破", " ", "坏了我方的投石机", "目标已经变成灰烬", " "};
    /**
     * Nineteen labels, addressed by index. Index 2 repeats leaderNames[9]. Indices 7 and 8 are the
     * "our side" and "enemy side" pair, and 9 and 10 are the victory and defeat headings. Index 11
     * repeats mainMenuItems[1][0]. Inserting a label shifts every later index.
     */
    public static final String[] statusLabels = {"财富", "收入", "无人占领", "军队位于", "军队", "驻地", "要通过么？", "我方", "敌方",
                                                 "胜利！", "战败……", "继续游戏", "价格", "得分", "最高分", "姓名", "刷新得分记录！",
                                                 "游戏暂停", "返回游戏"};
    public static final String[] noMovesText = {"连续转战令士兵力", " ", "竭，无法继续行军", " "};
    public static final String[] notAdjacentText = {"不是比邻地区，无", " ", "法直接移动至那里"};
    /**
     * Covers a raid aimed at a county without a castle. ownCastleText covers a raid aimed at one's
     * own castle.
     */
    public static final String[] noCastleText = {"该地区没有城堡，", " ", "无法开展偷袭"};
    public static final String[] ownCastleText = {"不能偷袭己方城堡", " "};
    /**
     * Eight rows of {label, value, flag}. Only row 1, "继续游戏", carries "0"; the other seven carry
     * "1". The value column is "" in every row, unlike settingItems.
     */
    public static final String[][] mainMenuItems = {{"新游戏", "", "1"}, {"继续游戏", "", "0"}, {"选项", "", "1"},
                                                    {"高分", "", "1"}, {"致谢", "", "1"}, {"帮助", "", "1"},
                                                    {"关于", "", "1"}, {"退出", "", "1"}};
    /**
     * The difficulty value "正常" is the same string as difficultyLabels[1], and the sound value "开"
     * is the same as index 1 of the toggle arrays.
     */
    public static final String[][] settingItems = {{"难度", "正常", "1"}, {"音效", "开", "1"}, {"主菜单", "", "1"}};
    /**
     * soundLabels and toggleOnOff hold the same two strings in the same order. settingItems[1][1]
     * equals index 1 of both.
     */
    public static final String[] soundLabels = {"兽", "开"};
    public static final String[] toggleOnOff = {"兽", "开"};
    /**
     * Three levels, and settingItems[0][1] equals index 1. difficultyRanks has four entries, so
     * index 3 there has no partner here.
     */
    public static final String[] difficultyLabels = {"简单", "正常", "困难"};
    /**
     * Nine rows, all flagged "1". Rows 0 to 5 match help rows 1, 2, 3, 5, 6 and 8 in
     * mainMenuHelpItems, whose pages sit at those same indices in helpPages. For example, "比武大会"
     * is row 3 here and help page 5.
     */
    public static final String[][] campaignMenuItems = {{"募集军队", "", "1"}, {"配置军队", "", "1"},
                                                        {"军队出征", "", "1"}, {"比武大会", "", "1"},
                                                        {"单骑偷袭", "", "1"}, {"查看地图", "", "1"},
                                                        {"向友求援", "", "1"}, {"回合结束", "", "1"},
                                                        {"退出", "", "1"}};
    /**
     * Five unit types. Index 3, "投石机", has its own help row at mainMenuHelpItems[7], and index 4
     * is the castle that notEnoughGoldText and cannotFortifyText refer to.
     */
    public static final String[] troopNames = {"步兵", "弓箭手", "骑士", "投石机", "城堡"};
    /**
     * Index 0 is yes and index 1 is no.
     */
    public static final String[] yesNoOptions = {"是", "否"};
    public static final String[] gameOverText = {"数年征战，终令得", " ", "所有对手俯首称臣,", " ",
                                             "国家重获和平统一.", "", " "};
    /**
     * Eight entries. Indices 3 to 6 describe castle damage in rising order, from untouched at 3 to
     * ruins at 6. Reading them as a scale needs an offset of 3: the second-worst state is index 5.
     */
    public static final String[] siegeResultTexts = {"游戏结束", " ", "两军即将短兵相接", "城堡毫发无伤，",
                                                 "城堡稍有损毁，", "城堡多处坍塌，", "城堡变成废墟，", " "};
    /**
     * Three rows. Row 0 opens the decisive-battle message. Rows 1 and 2 each start with " " and
     * report a throw interval that was too long or too short, in that order.
     */
    public static final String[][] siegeTexts = {{"决定性战役，目标", " "}, {" ", "投射间隔太长！"},
                                                        {" ", "投射间隔太短！"}};
    public static final String[] needSiegeText = {"军队没有配备投石", " ", "机，无法攻击城堡", " "};
    public static final String[] tournamentIntro = {"领主们聚于埃什贝", " ", "为土地和荣誉而战", " "};
    public static final String[] tournamentWaitText = {"上次比武硝烟未散,", " ", "请过些天再行提议", " "};
    public static final String[] tournamentMenuText = {" ", "拿什么作为赌注？", " "};
    /**
     * Index 0 stakes land and index 1 stakes reputation. mapTitles[1] prompts for the county to
     * stake, and mapTitles[3] repeats index 0.
     */
    public static final String[] tournamentOptions = {"土地", "声誉"};
    /**
     * Four separate fragments with no " " between them. Index 1 names reputation as the stake,
     * index 2 introduces the spoils, and index 3 begins the loss on defeat.
     */
    public static final String[] tournamentTexts = {"你决定挑战对手为", "赌注为骑士的声誉", "战利品为", "若遭败北，对手的"};
    public static final String[] tournamentChooseText = {" ", "想向谁发起挑战？", " "};
    public static final String[] tournamentOverText = {"各领主纷纷落马，", " ", "你摘得了比武桂冠", " "};
    public static final String[] tournamentLostText = {"挑战历程以失败告", " ", "终，下次可不要再", " ", "让桂冠旁落他手了"};
    /**
     * These four labels match the formations named on the battle help page of helpPages.
     */
    public static final String[] tacticNames = {"全军撤退", "保持队形", "全速冲锋", "远程射击"};
    /**
     * Six rows of different lengths. Rows 2 and 3 hold identical strings. Row 5 has five entries:
     * territory lost, new lord, no garrison, territory gained and former lord.
     */
    public static final String[][] battleTexts = {{"敌人来袭！目标为", " ", "据报，敌军隶属于"},
                                                        {"我军大举进攻", " ", "统治下的领地"},
                                                        {" ", "当地有军队驻扎。"},
                                                        {" ", "当地有军队驻扎。"},
                                                        {"我军大举进攻", " "}, {"我方领地沦陷了：", "新领主为",
                                                                                "当地无任何驻军。", "新领土划归门下：",
                                                                                "原领主为"}};
    /**
     * Index 1 says the enemy is retreating and index 2 is the bare retreat call.
     */
    public static final String[] battleEndTexts = {" ", "敌人正在撤退！", "撤退！"};
    public static final String[] defeatText = {"将士们英勇浴血，", " ", "怎奈时运不济……", " ", "", " "};
    /**
     * Mixed messages. Index 0 equals needSiegeText[0], index 1 is "调配士兵", and index 3 says the
     * county is not ours.
     */
    public static final String[] notOwnedText = {"军队没有配备投石", "调配士兵", " ", "此地并非我方属郡"};
    public static final String[] lostPositionText = {" ", "领地割让后，原驻", " ", "军已被新领主遣返"};
    public static final String[] notEnoughGoldText = {"现有金币不足，", " ", "无法建筑城堡！"};
    /**
     * The message asks for one of our own counties that has no castle yet, which complements
     * notEnoughGoldText's gold check.
     */
    public static final String[] cannotFortifyText = {"不能在此处建造城", " ", "堡！选择一处未建", " ", "城堡的己方属郡。"};
    /**
     * Four rows. Row 0 is the first meeting in the forest, row 1 refuses a second request in the
     * same month, row 2 says the friar cannot be found, and row 3 announces the troops he sends.
     */
    public static final String[][] rallyTexts = {{"你进入舍伍德森林", " ", "见到塔克修士。他", " ", "答应到时派出援军",
                                                  " "}, {" ", "本月无法再次求援", " "},
                                                 {"你四处打听，就是", " ", "不见塔克修士，他", " ",
                                                  "似乎有意躲避你…\u202d"},
                                                 {"塔克修士派遣了", " ", "队援兵为我方助阵", " "}};
    public static final String[] aboutText = {"罗宾汉:王冠守护者", " ", "版本1.0.9", "", "无名汉化，Q7R修图", " ",
                                                   "", "更多信息请访问：", " ", "portal.example"};
    /**
     * The title string appears at aboutText[0] and at indices 1 and 30 here. The later entries
     * switch to English, broken across many short entries.
     */
    public static final String[] creditsText = {" ", "罗宾汉:王冠守护者", " ", "", "版本1.0.9", "", "出品商：", " ", "远山互动公司",
                                                "", "制作人", "Alex Morgan", "", "开发商", " ", "青石工作室", "",
                                                "制作人", "Sam Carter", "", "主程序设计", "Robin Lee", "", "美工",
                                                "Chris Taylor", "", "出版商", "Northwind Media", "远山互动公司", "",
                                                "罗宾汉:王冠守护者", " ", "", "© 1986-2004", "Lumen Arcade Co.",
                                                "Lumen Arcade®,", "the Lumen Arcade", "logo®", "Heroes Live", "Forever®",
                                                "Defender of", "the Crown®", "and Robin Hood:", "Defender of",
                                                "the Crown®", "are registered", "trademarks of", "Lumen Arcade Co.",
                                                "All Rights", "Reserved."};
    /**
     * Row 0 tells of the capture and the gathered ransom, and row 1 completes it with the release
     * line.
     */
    public static final String[][] raidLostTexts = {{"你不敌对手而遭擒", " ", "你的手下凑齐赎金", " "}, {" ", "把你从牢狱中赎回"}};
    /**
     * Row 0 ends inside the castle after the last guard falls, and row 1 is the journey home.
     */
    public static final String[][] raidWonTexts = {{"你干掉了最后的守", " ", "卫，在城堡中找到", " "}, {"带着战利品的你一", " ", "路哼着小曲回家…", " "}};
    /**
     * Four rows of {name, " "}. Three of the counties named appear in territoryNames, at indices
     * 17, 14 and 13. "贝德福德" has no entry there.
     */
    public static final String[][] ransomPairs = {{"约克郡的丽贝卡", " "}, {"诺丁汉郡的卡瑟琳", " "}, {"兰开夏郡的安妮", " "},
                                                {"贝德福德的罗莎琳", " "}};
    /**
     * Index 0 reports the kidnapping and index 1 asks whether to attempt the rescue.
     */
    public static final String[] ransomLabels = {"派人绑架了", "要挺身拯救她么？"};
    /**
     * Row 0 is one entry ending mid-sentence on "将", and row 1 continues with "小姐救出囚笼".
     */
    public static final String[][] kidnapTexts = {{"你只身入敌穴，将"}, {"小姐救出囚笼。", " ", "不久后你发觉爱的", " ",
                                                                            "力量比剑更强大…"}};
    /**
     * Three rows; row 1 holds only " ".
     */
    public static final String[][] raidIntroTexts = {{"你独自上马，驰往", " "}, {" "}, {" ", "月黑风高人寂夜……", " "}};
    /**
     * The first nine rows each have a help page at the same index in helpPages. The tenth,
     * "退出帮助", has no page.
     */
    public static final String[][] mainMenuHelpItems = {{"一般操作", "", "1"}, {"募集军队", "", "1"},
                                                        {"配置军队", "", "1"}, {"军队出征", "", "1"},
                                                        {"战斗", "", "1"}, {"比武大会", "", "1"},
                                                        {"单骑偷袭", "", "1"}, {"投石机", "", "1"},
                                                        {"查看地图", "", "1"}, {"退出帮助", "", "1"}};
    /**
     * Nine pages, matching mainMenuHelpItems rows 0 to 8. Most pages alternate text and " ", but
     * page 3 ends on text. Page 0 lists the key bindings: 2 and 8 move up and down, 4 and 6 move
     * left and right, 5 or the dial key confirms.
     */
    public static final String[][] helpPages = {{"上下移动：2,8键", " ", "左右移动：4,6键", " ", "确定：5或拨号键", " ",
                                                       "暂停游戏：右软键", " ", "下一步：5或拨号键", " "},
                                                      {"先用上下键选择所", " ", "需军队，再用左右", " ",
                                                       "键决定募集数量，", " ", "还可以修建城堡。", " "},
                                                      {"使用方向键，可在", " ",
                                                       "驻地与机动军团间", " ",
                                                       "自由调动士兵。每", " ",
                                                       "个郡都可拥有驻军", " "},
                                                      {"选择出征后会自动", " ",
                                                       "切至大地图，决定", " ",
                                                       "移动或攻击目标，", " ",
                                                       "攻击后该回合结束"},
                                                      {"一般地，步兵众多", " ",
                                                       "时可保持队形，骑", " ",
                                                       "士充裕时可用全速", " ",
                                                       "冲锋，弓手和投石", " ",
                                                       "机善于远程射击。"},
                                                      {"先选择比武对手，", " ",
                                                       "再选择赌注；名声", " ",
                                                       "高有助于求援；用", " ",
                                                       "方向键控制长枪。", " "},
                                                      {"左右键移动，下键", " ",
                                                       "防守，上键攻击，", " ",
                                                       "杀死守卫进入城堡.",
                                                       " "},
                                                      {"用5键发动投石机，", " ",
                                                       "按键时间越长，投", " ",
                                                       "弹距离越远。地上", " ",
                                                       "的石弹数量代表了", " ",
                                                       "剩余投弹回合数。"},
                                                      {"在地图界面可查看", " ",
                                                       "各郡的领主及收入", " ",
                                                       "情况。使用方向键", " ",
                                                       "移动光标，按拨号", " ",
                                                       "键或5键关闭地图。"}};
    public static final String[] challengeText = {"致函邀请大人前往", " ", "埃什贝参加比武。", " "};
    /**
     * The 5-gold tournament cost is literal text, so a changed price has to be edited into this
     * message by hand.
     */
    public static final String[] noGoldText = {"要举办比武大会需", " ", "5金，我们金库里可", " ", "拿不出这么多钱！",
                                                       " "};
    /**
     * Index 0 is the quit title. Indices 1 to 3 warn that the existing save will be lost and ask
     * to restart. Index 4 prompts to press confirm.
     */
    public static final String[] promptLabels = {"退出游戏", "原有存档将消失，", " ", "确定要重新开始？",
                                                    "按确定键继续"};
    /**
     * The raid-castle picker, the stake-county picker, the turmoil heading, and "土地".
     */
    public static final String[] mapTitles = {"选择偷袭城堡", "选择作为赌注的郡", "战乱纷起……", "土地"};
    /**
     * Twelve entries indexed from 0, so month n is index n - 1: March is index 2, "3月春，主历". Each
     * entry ends with "主历", the same word storyText opens with.
     */
    public static final String[] monthNames = {"1月冬，主历", "2月冬，主历", "3月春，主历", "4月春，主历", "5月春，主历",
                                               "6月夏，主历", "7月夏，主历", "8月夏，主历", "9月秋，主历", "10月秋，主历",
                                               "11月秋，主历", "12月冬，主历"};
    /**
     * Eleven entries. Index 9, "无人占领", is the same text as statusLabels[2], and index 10 is
     * "洛克斯利的罗宾". leaderTitles uses the same order, so both arrays must keep the same length
     * and indices.
     */
    public static final String[] leaderNames = {"伊文霍尔的威弗里德", "罗瑟伍德的赛德里克", "\"长剑\" 杰弗里", "\"狂人\" 沃弗里克",
                                                "布赖恩·古尔伯特", "菲利普·玛尔沃辛", "雷金纳德·F·伯弗", "\"铁面\" 艾德蒙德",
                                                "罗杰·法尔孔布里奇", "无人占领", "洛克斯利的罗宾"};
    /**
     * Parallel to leaderNames, index for index, including "无人占领" at 9 and "罗宾" at 10.
     */
    public static final String[] leaderTitles = {"威弗里德", "赛德里克", "杰弗里", "沃弗里克", "布赖恩", "菲利普",
                                                     "雷金纳德", "艾德蒙德", "罗杰", "无人占领", "罗宾"};
    /**
     * Holds only the first four entries of leaderNames, in the same order.
     */
    public static final String[] baseLeaderNames = {"伊文霍尔的威弗里德", "罗瑟伍德的赛德里克", "\"长剑\" 杰弗里",
                                                     "\"狂人\" 沃弗里克"};
    /**
     * Holds only the first five entries of leaderTitles, in the same order.
     */
    public static final String[] baseLeaderTitles = {"威弗里德", "赛德里克", "杰弗里", "沃弗里克", "布赖恩"};
    /**
     * Four ranks from weakest to strongest.
     */
    public static final String[] difficultyRanks = {"差", "中", "好", "强"};
    /**
     * Three skills: swordplay, horsemanship and command.
     */
    public static final String[] skillNames = {"剑术", "马术", "指挥"};
    /**
     * Eighteen county names, indexed 0 to 17. "兰开夏郡", "诺丁汉郡" and "约克郡" also appear inside
     * ransomPairs.
     */
    public static final String[] territoryNames = {"康沃尔郡", "多塞特郡", "汉普郡", "苏塞克斯", "格拉摩根", "克卢伊达", "格洛斯特",
                                                "白金汉郡", "艾塞克斯", "格温内思", "莱彻斯特", "剑桥郡", "诺福克郡", "兰开夏郡",
                                                "诺丁汉郡", "林肯郡", "坎布里亚", "约克郡"};
}
