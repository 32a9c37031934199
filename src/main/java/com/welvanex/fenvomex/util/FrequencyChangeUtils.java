package com.welvanex.fenvomex.util;

import com.welvanex.dal.MemoryVerse;
import com.welvanex.fenvomex.Utilities;

/**
 * Frequency change/update note:
 *
 * <p>Centralized verse handling for memorized and not-memorized with regards to changing frequency
 *
 * <p>NOTE: currentBucket of -1 is LOCKED.
 *
 * <p>currentBucket of 0 is Not-memorized.
 *
 * <p>LastMemorizedOn - the last time this verse was memorized
 *
 * <p>MemorizedOn - the first time this verse was memorized.
 */
public class FrequencyChangeUtils {

  public static final String LOCKED_FREQUENCY_VALUE = "-1";
  public static final int NOT_MEMORIZED_BUCKET_INDEX = 0;

  /**
   * Clears the bucket, max bucket, success count and next review, but keeps MemorizedOn and
   * LastMemorizedOn.
   */
  public static void resetVerseToNotMemorized(MemoryVerse verse) {
    verse.Memorized = "0";
    verse.NextReviewOn = null;
    verse.CurrentBucket = "0";
    verse.MaxBucket = "0";
    verse.SuccessCount = "0";
  }

  public static void setVerseToFrequency(MemoryVerse verse, int bucketIndex, boolean locked) {
    if (bucketIndex == NOT_MEMORIZED_BUCKET_INDEX) {
      resetVerseToNotMemorized(verse);
    } else {
      verse.CurrentBucket = Utilities.indexToBucketAsString(bucketIndex);
      // Dates are stamped only when moving out of not-memorized. Later changes keep them, so the
      // next review counts from the first LastMemorizedOn.
      if (verse.Memorized.equals("0")) {
        // If verse was not memorized, update Memorized DateTime fields
        verse.Memorized = "1";
        verse.LastMemorizedOn = Utilities.getDateTime();
        verse.MemorizedOn = verse.LastMemorizedOn;
      }

      if (verse.CurrentBucket.equals(LOCKED_FREQUENCY_VALUE)) {
        verse.NextReviewOn = null; // don't review locked buckets
      } else {
        verse.NextReviewOn =
            Utilities.nextReviewDateForBucket(verse.CurrentBucket, verse.LastMemorizedOn);
      }

      // MaxBucket becomes "-1" when locked, otherwise CurrentBucket if it is 0 or more, otherwise
      // "0". A non-numeric bucket makes parseInt throw.
      verse.MaxBucket =
          locked
              ? LOCKED_FREQUENCY_VALUE
              : Integer.parseInt(verse.CurrentBucket.toString()) >= 0
                  ? verse.CurrentBucket
                  : "0";
    }
  }

  /**
   * Sets a verse to given Frequency and calculates up to the next review date for that frequency.
   *
   * @param memorizedBucket the new Frequency into which the verse should be placed
   */
  public static void setVerseToMemorized(MemoryVerse verse, String memorizedBucket) {
    // Unlike setVerseToFrequency, this leaves Memorized, the memorized dates and MaxBucket
    // unchanged.
    verse.CurrentBucket = memorizedBucket;

    if (verse.CurrentBucket.equals("-1")) {
      // Locked buckets don't have review dates.
      verse.NextReviewOn = null;
    } else {
      verse.NextReviewOn =
          Utilities.nextReviewDateForBucket(verse.CurrentBucket, verse.LastMemorizedOn);
    }
  }
}
