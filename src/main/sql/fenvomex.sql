-- The database that the app copies from its assets on first start (DBAccess), at schema version 5.
-- DBUpdates.RunDbUpdates then migrates it to the current version on the device.
-- The build makes assets/fenvomex.db from this file (tools/prepare.sh).
CREATE TABLE DBVersion (DBVersion TEXT);
INSERT INTO DBVersion VALUES ('5');

CREATE TABLE iPhoneUsers (UserName TEXT PRIMARY KEY NOT NULL, NickName TEXT, AuthCode TEXT, ActiveUser INTEGER, NotificationFrequency INTEGER, NotificationTimeOfDay TEXT, NotificationSound TEXT);
CREATE TABLE Categories (CategoryGUID TEXT PRIMARY KEY NOT NULL, CategoryName TEXT, Description TEXT, IsPublic INTEGER NOT NULL DEFAULT 0, SourceCategoryGUID TEXT, UserName TEXT, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, Deleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE MemoryVerses (MemoryVerseGUID TEXT PRIMARY KEY NOT NULL, UserName TEXT, RefBook TEXT, RefChapter INTEGER, RefVerseStart INTEGER, RefVerseEnd INTEGER, VerseText TEXT, KeyWords TEXT, BibleId INTEGER, IsPublic INTEGER NOT NULL DEFAULT 0, Memorized INTEGER NOT NULL DEFAULT 0, BestWPM INTEGER, DisplayIndex INTEGER, SuccessCount INTEGER NOT NULL DEFAULT 0, LastMemorizedOn DATETIME, MemorizedOn DATETIME, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, Deleted INTEGER NOT NULL DEFAULT 0, VerseAudioRecorded INTEGER NOT NULL DEFAULT 0, ReferenceAudioRecorded INTEGER NOT NULL DEFAULT 0, LastVerseRecordingDate DATETIME, LastReferenceRecordingDate DATETIME, Illustrated INTEGER NOT NULL DEFAULT 0, LastIllustrationDate DATETIME);
CREATE TABLE MemoryVersesXCategories (MemoryVerseXCategoryGUID TEXT PRIMARY KEY NOT NULL, MemoryVerseGUID TEXT NOT NULL, CategoryGUID TEXT NOT NULL, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, Deleted INTEGER NOT NULL DEFAULT 0, DisplayIndex INTEGER);
CREATE TABLE UsersXCategories (UserXCategoryGUID TEXT PRIMARY KEY NOT NULL, UserName TEXT NOT NULL, CategoryGUID TEXT NOT NULL, DisplayIndex INTEGER, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, Deleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE DBSync (DBSyncId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, UserName TEXT, SyncDate DATETIME, DeviceId TEXT);
CREATE TABLE BooksOfTheBible (BookId INTEGER PRIMARY KEY NOT NULL, BookName TEXT NOT NULL, DisplayIndex INTEGER NOT NULL, ShowInList INTEGER NOT NULL DEFAULT 1);
CREATE TABLE Bibles (BibleId INTEGER PRIMARY KEY NOT NULL, Translation TEXT, Description TEXT, Thumbnail TEXT, LargeImage TEXT, Url TEXT, CreatedOn DATETIME, Abbreviation TEXT NOT NULL DEFAULT '');

CREATE VIEW vMemoryVerses AS SELECT a.*, a.RefBook || ' ' || a.RefChapter || ':' || a.RefVerseStart || CASE WHEN a.RefVerseStart != a.RefVerseEnd THEN '-' || a.RefVerseEnd ELSE '' END AS Reference FROM MemoryVerses a;
CREATE VIEW vMemoryVersesXCategories AS SELECT a.*, b.CategoryGUID AS CategoryGUID, b.DisplayIndex AS CategoryDisplayIndex, b.Deleted AS MemoryVerseXCategoryDeleted FROM vMemoryVerses a JOIN MemoryVersesXCategories b ON b.MemoryVerseGUID = a.MemoryVerseGUID;
CREATE VIEW vUsersXCategories AS SELECT a.*, b.CategoryName AS CategoryName, b.Description AS Description, b.IsPublic AS IsPublic FROM UsersXCategories a JOIN Categories b ON b.CategoryGUID = a.CategoryGUID;

INSERT INTO Bibles (BibleId, Translation, Abbreviation) VALUES (1, 'Amplified Version', 'AMP'), (2, 'New American Standard Bible', 'NASB'), (3, 'New International Version', 'NIV'), (4, 'King James Version', 'KJV'), (5, 'English Standard Version', 'ESV'), (6, 'New King James Version', 'NKJV'), (7, 'New Living Translation', 'NLT'), (8, 'Other', 'OTHER'), (9, 'The Message', 'MSG');

INSERT INTO BooksOfTheBible (BookId, BookName, DisplayIndex, ShowInList) VALUES
(1, 'Genesis', 10, 1),
(2, 'Exodus', 20, 1),
(3, 'Leviticus', 30, 1),
(4, 'Numbers', 40, 1),
(5, 'Deuteronomy', 50, 1),
(6, 'Joshua', 60, 1),
(7, 'Judges', 70, 1),
(8, 'Ruth', 80, 1),
(9, '1 Samuel', 90, 1),
(10, '2 Samuel', 100, 1),
(11, '1 Kings', 110, 1),
(12, '2 Kings', 120, 1),
(13, '1 Chronicles', 130, 1),
(14, '2 Chronicles', 140, 1),
(15, 'Ezra', 150, 1),
(16, 'Nehemiah', 160, 1),
(17, 'Esther', 170, 1),
(18, 'Job', 180, 1),
(19, 'Psalms', 190, 1),
(20, 'Proverbs', 200, 1),
(21, 'Ecclesiastes', 210, 1),
(22, 'Song of Solomon', 220, 1),
(23, 'Isaiah', 230, 1),
(24, 'Jeremiah', 240, 1),
(25, 'Lamentations', 250, 1),
(26, 'Ezekiel', 260, 1),
(27, 'Daniel', 270, 1),
(28, 'Hosea', 280, 1),
(29, 'Joel', 290, 1),
(30, 'Amos', 300, 1),
(31, 'Obadiah', 310, 1),
(32, 'Jonah', 320, 1),
(33, 'Micah', 330, 1),
(34, 'Nahum', 340, 1),
(35, 'Habakkuk', 350, 1),
(36, 'Zephaniah', 360, 1),
(37, 'Haggai', 370, 1),
(38, 'Zechariah', 380, 1),
(39, 'Malachi', 390, 1),
(40, 'Matthew', 400, 1),
(41, 'Mark', 410, 1),
(42, 'Luke', 420, 1),
(43, 'John', 430, 1),
(44, 'Acts', 440, 1),
(45, 'Romans', 450, 1),
(46, '1 Corinthians', 460, 1),
(47, '2 Corinthians', 470, 1),
(48, 'Galatians', 480, 1),
(49, 'Ephesians', 490, 1),
(50, 'Philippians', 500, 1),
(51, 'Colossians', 510, 1),
(52, '1 Thessalonians', 520, 1),
(53, '2 Thessalonians', 530, 1),
(54, '1 Timothy', 540, 1),
(55, '2 Timothy', 550, 1),
(56, 'Titus', 560, 1),
(57, 'Philemon', 570, 1),
(58, 'Hebrews', 580, 1),
(59, 'James', 590, 1),
(60, '1 Peter', 600, 1),
(61, '2 Peter', 610, 1),
(62, '1 John', 620, 1),
(63, '2 John', 630, 1),
(64, '3 John', 640, 1),
(65, 'Jude', 650, 1),
(66, 'Revelation', 660, 1);

-- The public verse library: collections with a few verses each (King James Version, public domain).
INSERT INTO Categories (CategoryGUID, CategoryName, Description, IsPublic, SourceCategoryGUID, UserName, CreatedOn, ModifiedOn, Deleted) VALUES
('0B1E6C52-7A3F-4C57-9D0B-5A1F7C0E2A01', 'Salvation', 'Verses on the gospel of grace', 1, '', '', '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00', 0),
('0B1E6C52-7A3F-4C57-9D0B-5A1F7C0E2A02', 'Comfort', 'Verses for hard days', 1, '', '', '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00', 0);

INSERT INTO MemoryVerses (MemoryVerseGUID, UserName, RefBook, RefChapter, RefVerseStart, RefVerseEnd, VerseText, KeyWords, BibleId, IsPublic, DisplayIndex, CreatedOn, ModifiedOn) VALUES
('6F0C2D1E-1B44-4E8A-8C1A-3D2B9E7F1001', '', 'John', 3, 16, 16, 'For God so loved the world, that he gave his only begotten Son, that whosoever believeth in him should not perish, but have everlasting life.', '', 4, 1, 1, '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00'),
('6F0C2D1E-1B44-4E8A-8C1A-3D2B9E7F1002', '', 'Romans', 3, 23, 23, 'For all have sinned, and come short of the glory of God;', '', 4, 1, 2, '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00'),
('6F0C2D1E-1B44-4E8A-8C1A-3D2B9E7F1003', '', 'Romans', 6, 23, 23, 'For the wages of sin is death; but the gift of God is eternal life through Jesus Christ our Lord.', '', 4, 1, 3, '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00'),
('6F0C2D1E-1B44-4E8A-8C1A-3D2B9E7F1004', '', 'Psalms', 23, 1, 1, 'The LORD is my shepherd; I shall not want.', '', 4, 1, 1, '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00'),
('6F0C2D1E-1B44-4E8A-8C1A-3D2B9E7F1005', '', 'Isaiah', 41, 10, 10, 'Fear thou not; for I am with thee: be not dismayed; for I am thy God: I will strengthen thee; yea, I will help thee; yea, I will uphold thee with the right hand of my righteousness.', '', 4, 1, 2, '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00'),
('6F0C2D1E-1B44-4E8A-8C1A-3D2B9E7F1006', '', 'Matthew', 11, 28, 28, 'Come unto me, all ye that labour and are heavy laden, and I will give you rest.', '', 4, 1, 3, '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00');

INSERT INTO MemoryVersesXCategories (MemoryVerseXCategoryGUID, MemoryVerseGUID, CategoryGUID, CreatedOn, ModifiedOn, Deleted, DisplayIndex) VALUES
('A7D3E9F0-2C5B-4B6A-9E1D-8F4C3B2A2001', '6F0C2D1E-1B44-4E8A-8C1A-3D2B9E7F1001', '0B1E6C52-7A3F-4C57-9D0B-5A1F7C0E2A01', '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00', 0, 1),
('A7D3E9F0-2C5B-4B6A-9E1D-8F4C3B2A2002', '6F0C2D1E-1B44-4E8A-8C1A-3D2B9E7F1002', '0B1E6C52-7A3F-4C57-9D0B-5A1F7C0E2A01', '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00', 0, 2),
('A7D3E9F0-2C5B-4B6A-9E1D-8F4C3B2A2003', '6F0C2D1E-1B44-4E8A-8C1A-3D2B9E7F1003', '0B1E6C52-7A3F-4C57-9D0B-5A1F7C0E2A01', '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00', 0, 3),
('A7D3E9F0-2C5B-4B6A-9E1D-8F4C3B2A2004', '6F0C2D1E-1B44-4E8A-8C1A-3D2B9E7F1004', '0B1E6C52-7A3F-4C57-9D0B-5A1F7C0E2A02', '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00', 0, 1),
('A7D3E9F0-2C5B-4B6A-9E1D-8F4C3B2A2005', '6F0C2D1E-1B44-4E8A-8C1A-3D2B9E7F1005', '0B1E6C52-7A3F-4C57-9D0B-5A1F7C0E2A02', '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00', 0, 2),
('A7D3E9F0-2C5B-4B6A-9E1D-8F4C3B2A2006', '6F0C2D1E-1B44-4E8A-8C1A-3D2B9E7F1006', '0B1E6C52-7A3F-4C57-9D0B-5A1F7C0E2A02', '2010-06-08T11:40:36.343-05:00', '2010-06-08T11:40:36.343-05:00', 0, 3);
