package com.mivorio.dev245803.app290233;

/**
 * The share ranking that ActivityRankUpdater belongs to.
 */
final class ActivityRankingModel {
}
