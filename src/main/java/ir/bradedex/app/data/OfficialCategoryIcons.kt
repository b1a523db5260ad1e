/*
 * Picks an icon emoji for a public category and detects generic placeholder image file names.
 * fallback first looks up the last path segment in a fixed slug table, then scans the category
 * name for Persian keywords in a fixed order, and ends with a sparkle emoji, so it always returns
 * an icon. isGenericPlaceholder is independent and inspects only the file name of an image URL.
 * Neither function holds mutable state.
 */
package ir.bradedex.app.data

import java.util.Locale

object OfficialCategoryIcons {
    /**
     * Keys are lower-case, hyphenated slugs matched exactly against the last segment of a category
     * path. Several slugs share the same emoji, and any slug absent here falls through to name
     * matching.
     */
    private val toyIcons = mapOf(
        "toys" to "🧸",
        "action-figures" to "🦸",
        "marvel-characters" to "🦸",
        "dc-characters" to "🦹",
        "anime-characters" to "🥷",
        "video-game-characters" to "🎮",
        "movie-characters" to "🎬",
        "action-collectible-figures" to "🏆",
        "toy-vehicles" to "🚙",
        "diecast-toy-cars" to "🏎️",
        "construction-toy-vehicles" to "🚜",
        "service-toy-vehicles" to "🚒",
        "toy-motorcycles" to "🏍️",
        "toy-trains" to "🚂",
        "toy-air-sea-vehicles" to "✈️",
        "rc-robotics" to "🤖",
        "rc-cars" to "🏎️",
        "rc-construction-vehicles" to "🚧",
        "rc-aircraft" to "🚁",
        "rc-boats" to "🚤",
        "rc-robots" to "🤖",
        "rc-military-vehicles" to "🪖",
        "building-blocks" to "🧱",
        "classic-building-blocks" to "🧱",
        "vehicle-building-sets" to "🚘",
        "mechanical-building-sets" to "⚙️",
        "motorized-building-sets" to "🔧",
        "character-building-sets" to "🦸",
        "magnetic-building-sets" to "🧲",
        "diy-3d-building-models" to "🏗️",
        "dolls" to "🪆",
        "fashion-dolls" to "👗",
        "baby-dolls" to "👶",
        "plush-dolls" to "🧸",
        "cartoon-character-dolls" to "🎭",
        "interactive-dolls" to "🗣️",
        "dollhouses-accessories" to "🏠",
        "board-games" to "🎲",
        "strategy-board-games" to "♟️",
        "family-board-games" to "🎲",
        "card-games" to "🃏",
        "skill-games" to "🎯",
        "mystery-games" to "🔍",
        "multiplayer-board-games" to "🎮",
        "puzzles" to "🧩",
        "two-dimensional-puzzles" to "🧩",
        "three-dimensional-puzzles" to "🧊",
        "wooden-puzzles" to "🪵",
        "mechanical-puzzles" to "⚙️",
        "rubiks-cubes" to "🧊",
        "kids-puzzles" to "🐻",
        "educational-science-toys" to "🔬",
        "stem-toys" to "🧪",
        "science-experiment-kits" to "⚗️",
        "math-learning-toys" to "🔢",
        "language-letter-learning-toys" to "🔤",
        "astronomy-learning-toys" to "🪐",
        "discovery-exploration-kits" to "🧭",
        "role-play-toys" to "🎭",
        "doctor-play-sets" to "🩺",
        "kitchen-play-sets" to "🍳",
        "shop-play-sets" to "🛒",
        "tool-play-sets" to "🧰",
        "beauty-play-sets" to "💄",
        "police-firefighter-play-sets" to "🚒",
        "baby-toddler-toys" to "🍼",
        "rattles-teethers" to "🪇",
        "bath-toys" to "🛁",
        "sensory-motor-toys" to "🪀",
        "musical-baby-toys" to "🎹",
        "montessori-toys" to "🧠",
        "walkers-pull-toys" to "🚶",
        "action-play-toys" to "🎯",
        "foam-dart-blasters" to "🔫",
        "water-blasters" to "💦",
        "bubble-blasters" to "🫧",
        "toy-swords-shields" to "🛡️",
        "target-games" to "🎯",
        "arts-crafts-toys" to "🎨",
        "modeling-clay" to "🪣",
        "slime-kits" to "🟢",
        "drawing-coloring-kits" to "🖍️",
        "diy-craft-kits" to "✂️",
        "jewelry-making-kits" to "💎",
        "book-nooks-miniature-houses" to "📚",
        "outdoor-sports-toys" to "⚽",
        "ball-games" to "🏀",
        "ride-on-toys" to "🛴",
        "water-play-toys" to "🏖️",
        "yard-park-games" to "🛝",
        "play-tents-houses" to "⛺",
        "beach-sand-toys" to "🏖️",
        "trending-fun-toys" to "✨",
        "fidget-stress-relief-toys" to "🪀",
        "squishy-toys" to "🍡",
        "pop-it-toys" to "🫧",
        "surprise-blind-box-toys" to "🎁",
        "fun-gadgets" to "🛸",
        "magic-trick-toys" to "🎩",
        "scale-models" to "🏛️",
        "model-cars" to "🚗",
        "model-motorcycles" to "🏍️",
        "model-aircraft" to "🛩️",
        "model-ships" to "🚢",
        "architectural-models" to "🏰",
        "assembly-model-kits" to "🛠️",
    )

    /**
     * Whether the image URL's file name is one of the known generic placeholder images
     * rather than a category-specific one.
     */
    fun isGenericPlaceholder(url: String): Boolean {
        // The query string is cut off before the last slash is searched for, so
        // "a/b/Placeholder-1.PNG?v=2" becomes "placeholder-1.png", which matches through the
        // "placeholder-" prefix rule; a URL without a slash is treated as a bare file name.
        val file = url.substringBefore('?').substringAfterLast('/').lowercase(Locale.ROOT)
        return file in setOf(
            "category.svg", "categories.svg", "grid.svg", "gridview.svg", "grid-view.svg", "placeholder.svg",
            "placeholder.png", "default-category.png", "category-placeholder.png", "no-image.png", "noimage.png"
        ) || file.startsWith("placeholder-") || file.startsWith("category-placeholder")
    }

    /**
     * Returns an emoji for the category and never null: a slug-table hit wins over any name
     * keyword, and a category matching neither gets the sparkle default.
     */
    fun fallback(category: PublicCategory): String {
        // A path with no slash is used whole as the slug, so "toys/rc-cars" and "rc-cars" both
        // resolve to the remote-control car entry.
        val slug = category.path.substringAfterLast('/').lowercase(Locale.ROOT)
        toyIcons[slug]?.let { return it }

        // Zero-width non-joiners become spaces, so a name written with either separator contains
        // the same keywords, including the two-word ones.
        val name = category.name.replace("\u200C", " ").lowercase(Locale.ROOT)
        // Branches are tested top to bottom and the first hit wins, so a name containing both
        // "ماشین" and "پازل" gets 🚗, not 🧩; reordering branches changes the result for such names.
        return when {
            "\u0622\u0631\u0627\u06cc\u0634" in name || "زیبایی" in name || "بهداشتی" in name -> "💄"
            "لگو" in name || "ساختنی" in name || "بلوک" in name -> "🧱"
            "حمام" in name -> "🛁"
            "آبی" in name || "استخر" in name -> "💦"
            "ماشین" in name || "خودرو" in name -> "🚗"
            "فکری" in name || "بازی فکری" in name -> "🎲"
            "فیگور" in name || "اکشن فیگور" in name -> "🦸"
            "گجت" in name -> "🎮"
            "ماکت" in name -> "🏎️"
            "کنترلی" in name -> "🚁"
            "عروسک" in name -> "🧸"
            "علمی" in name || "آموزشی" in name -> "🔬"
            "موزیک" in name || "موسیقی" in name -> "🎹"
            "کتاب" in name || "مجله" in name -> "📚"
            "پازل" in name || "روبیک" in name -> "🧩"
            "دیجیتال" in name || "الکترونیک" in name -> "🎮"
            "هدیه" in name || "تخفیف" in name -> "🎁"
            "ورزشی" in name || "فوتبال" in name -> "⚽"
            "اسباب" in name || "کودک" in name || "نوزاد" in name -> "🧸"
            else -> "✨"
        }
    }

}
