/**
 * The game's text. Dialog texts are '@' sections of '$' pages, each page opened by its portrait
 * letter ('A' is sprite set 0); '/' breaks a line.
 */
public class GameTextData {
   /**
    * First description line of each item, by item id.
    */
   static String[] itemLore = new String[]{
      "祖传的玉佩", "一封家书", "狼的獠牙", "猛虎的皮", "蛇的苦胆", "磨得发亮", "一双旧鞋", "一块磨石",
      "乡间米酒", "大补的汤", "千年灵芝", "一根鸟羽", "一颗铜铃", "藤条编成", "一卷兵书", "一块令牌",
      "一截红绳", "一只木碗", "一把钥匙", "一粒种子", "竹子削成", "牛皮缝制", "铁片相连", "清神醒脑",
      "防身小刀", "丈八长枪", "一张地图", "止血良药", "天师法剑", "雌雄一对", "一袋干粮", "一颗明珠",
      "金丝织就", "青铜铸成"
   };
   /**
    * Item names, by item id.
    */
   static String[] itemNames = new String[]{
      "玉佩", "家书", "狼牙", "虎皮", "蛇胆", "铜镜", "草鞋", "磨石",
      "米酒", "参汤", "灵芝", "鸟羽", "铜铃", "藤甲", "兵书", "令牌",
      "红绳", "木碗", "钥匙", "种子", "竹杖", "皮甲", "铁甲", "清心丹",
      "短刀", "长枪", "地图", "金创药", "太极剑", "双股剑", "干粮", "明珠",
      "金缕衣", "青铜剑"
   };
   /**
    * The text table. 0 is the hint before any other, 1 the room text of a new game, 78 to 82 the
    * hints the story selects; the rest are read through the tables.
    */
   static String[] storyScripts = new String[]{
      // 0 hint, 1 arrival room text
      "城外的黑松林里/似乎有些动静。",
      "临淄城中，/春光正好。/大王换上布衣，/悄悄走出了宫门。",
      // 2 talker, 3 quest giver, 4 patroller, 5 the walker: two dialog groups each
      "E听说大王要选妃了，/不知谁家姑娘有福气。$A哦？是吗？$E是啊，满城都在传呢！@E城东的酒好，/城西的饭香，/城南的姑娘……$A城南的姑娘怎样？$E哈哈，不说了，不说了。",
      "F人老了，腿脚不便，/好久没出门了。@F年轻人，/多陪陪家里老人吧。",
      "G站住！/巡城重地，闲人莫近。@G城里太平，/可城外就难说了。",
      "I我家先生在等你，/快去吧。@I黑松林里有野兽，/千万小心。",
      // 6 quest 0: offer, open, done, turn-in
      "F你来得正好。@F我的话还没说完呢，/快过来。@F多谢你来看我。@F好，好，你总算来了。",
      // 7 quest 3: offer, open, done, turn-in
      "F年轻人，能帮我买/一壶米酒吗？/杂货铺就有卖。@F米酒买到了吗？/杂货铺就在那边。@F这酒真香啊！/皮甲你穿着合身吗？$A老人家喜欢就好。@F啊，是米酒！/这件皮甲送给你。",
      // 8 quest 0 hint, 9 quest 3 hint
      "城里的老人/似乎有话要说。",
      "给老人家/买一壶米酒。",
      // 10 event dialog, 11 event room text
      "I大王，我家先生/想见您一面。$A你家先生是谁？$I去了您就知道了。$A好，带路吧。",
      "两人穿过街巷，/来到一座小院。/院中的老者/早已等候多时。",
      // 12 chapter two, 13 the boss defeated, 14 leaving for the palace, 15 the closing text
      "黑松林深处，/一位女子/拦住了去路。/她便是钟无艳。",
      "B虎王已除，/百姓可以安心了。$B虎穴里找到/一柄太极剑/和一件金缕衣。$B三招绝学，/今日也终于练成。",
      "钟无艳/带着虎皮，/前往雪宫/面见大王。",
      "大王见了钟无艳，/大为感动，/立她为后。/从此齐国大治。/全剧终",
      null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null,
      null, null,
      // 78 to 82: hints
      "去黑松林/找那只老虎。",
      "钟无艳要/为民除害，/去黑松林/找那只虎王。",
      "回城去/见见大王。",
      "雪宫/就在前方。",
      "城外的黑松林里/似乎有些动静。"
   };
   /**
    * Map names, by map id - 1.
    */
   static String[] locationNames = new String[]{
      "临淄城", "城郊小道", "黑松林", "无盐村", "桑田", "河畔", "青石桥", "山脚",
      "山腰", "山顶古庙", "古庙后院", "荒原", "雪宫", "雪宫后殿", "城门", "市集",
      "酒肆", "兵营", "校场", "马厩", "粮仓", "城墙", "烽火台", "边关",
      "关外", "沙丘", "绿洲", "敌营外", "敌营", "帅帐", "密道", "地牢",
      "水牢", "暗河", "溶洞", "洞中洞", "秘境", "竹林", "竹林深处", "瀑布",
      "瀑布后", "仙人洞", "云台", "天门", "天宫", "归途", "渡口", "终南山"
   };
   /**
    * Typed out when a new game starts.
    */
   static String storyPrologue = "战国之时，齐宣王在位。大王贪图享乐，不问国事，百姓多有怨言。这一日，大王忽然想出宫走走，看看自己的国家，究竟是什么样子！";
   /**
    * The help screen.
    */
   static String helpInfo = "方向键或/2、4、6、8键/移动人物。/5键或确定键/对话、确认。/左软键/打开菜单。/右软键/查看属性、/物品和提示。/#键/显示小地图。/战斗时用方向/键选择攻击、/绝招、道具/或逃跑。";
   /**
    * The about screen.
    */
   static String aboutInfo = "这是一个战国时代的故事。大王微服出宫，遇见了奇女子钟无艳。";
   /**
    * NPC names per map, by map id - 1, in the order of the map's NPC table.
    */
   static String[][] npcNamesByMap = new String[][]{
      {"酒客", "老人", "巡城兵", "掌柜", "书童"}, {}, {"灰狼", "山贼", "虎王"}, {}, {}, {}, {}, {},
      {}, {}, {}, {}, {}, {}, {}, {},
      {}, {}, {}, {}, {}, {}, {}, {},
      {}, {}, {}, {}, {}, {}, {}, {},
      {}, {}, {}, {}, {}, {}, {}, {},
      {}, {}, {}, {}, {}, {}, {}, {}
   };
}
