/*
 * Empty FileProvider subclass, so every file-URI behavior comes from FileProvider itself.
 */
package com.sellenia.wordmemory;

import androidx.core.content.FileProvider;

public class BrainWordPdfProvider extends FileProvider {}
