/*
 * The values a pager's orientation, layout direction and over-scroll settings take.
 */
package pager

enum class PagerOrientation { Horizontal, Vertical }

enum class PagerLayoutDirection { Ltr, Rtl }

enum class PagerOverScrollMode { Auto, Never, Always }
