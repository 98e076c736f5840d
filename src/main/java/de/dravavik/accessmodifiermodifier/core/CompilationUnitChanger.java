package de.dravavik.accessmodifiermodifier.core;

import java.util.List;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.text.edits.UndoEdit;

/**
 * Holds per-instance state between calls: the parsed AST, the undo of the most recent write-back
 * and a cached text snapshot.
 */
public class CompilationUnitChanger {

    protected String documentAtBeginning;
    protected ICompilationUnit compUnit;

    /**
     * Set only by writeBackCompilationChanges and replaced on every call, so only the latest write
     * can be undone.
     */
    protected UndoEdit undoEdit;
    protected CompilationUnit astRoot;
    protected  ASTRewrite rewriter;


    /**
     * Uses a default MethodFilter with no type restriction.
     */
    public List<MethodDeclaration> getMethodDeclarationList(ICompilationUnit unit, boolean resolveBindings){
        MethodFilter methodSearcher = new MethodFilter();
        return getMethodDeclarationList(unit, methodSearcher, resolveBindings);
    }


    /**
     * Simple access to method declarations - if access to all methods of the compilation unit is needed; this function can be used to
     * find all the methods in all classes of the compilation unit
     * @param unit compilation unit of interest
     * @return a list of all method declaration nodes occurring in the JDT AST
     */
    public List<MethodDeclaration> getMethodDeclarationList(ICompilationUnit unit, MethodFilter methodSearcher, boolean resolveBindings){

        // Replaces the astRoot field as a side effect; later write-backs and undos act on this
        // tree.
        this.astRoot = createCompilationUnit(unit, resolveBindings);

        methodSearcher.search(astRoot);

        return  methodSearcher.getAllMethods();

    }

    /**
     * Creates a compilation unit which can then be traversed and analyzed.
     * @param unit to analyze
     * @return a JDT CompilationUnit;
     * @param resolveBindings if resolving bindings is needed set to true - this is a costly process (consult documentation of JDT)
     */
    public CompilationUnit createCompilationUnit(ICompilationUnit unit, boolean resolveBindings){

        // Parses at the JLS3 language level.
        ASTParser parser = ASTParser.newParser(AST.JLS3);
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        parser.setSource(unit);
        parser.setResolveBindings(resolveBindings);

        return (CompilationUnit) parser.createAST(null); // parse the compilation unit
    }

    /**
     * This method undoes the effect of the last change that was written back to the Eclipse source code.
     * @throws CoreException due to JDT API calls
     * @throws BadLocationException due to JDT API calls
     */
    public void undoChanges(CompilationUnit astRoot) throws CoreException, BadLocationException{

        ITextFileBufferManager bufferManager = null;
        IPath path = null;
        bufferManager = FileBuffers.getTextFileBufferManager();
        path  = astRoot.getJavaElement().getPath();
        bufferManager.connect(path, null);
        ITextFileBuffer textFileBuffer = bufferManager.getTextFileBuffer(path);
        IDocument document = textFileBuffer.getDocument();

        undoEdit.apply(document); // apply the undo description from the ASTRewrite

        // Committing saves the buffer to the underlying file, which is what the builder reads.
        textFileBuffer.commit(null, false);
    }


    /**
     * This method should be called before any refactoring is made to the working copy - if a refactoring aborts (in the process or through
     * exception or runs but with undesired effects) it is possible to open the compilation unit and just set the source to the stored
     * documentAtBeginning. Attention: if the previous document was modified after this function is called the effects of this modifications
     * will be lost! It only works as long as the source code is ACTUALLY ONLY CHANGED FROM THIS STATE ONWARDS.
     *
     * @param unit compilation unit not yet refactored
     * @throws CoreException due to JDT API
     */
    public void cacheDocument(ICompilationUnit unit) throws CoreException{
        ITextFileBufferManager bufferManager = null;
        IPath path = null;
        bufferManager = FileBuffers.getTextFileBufferManager();
        path  = unit.getPath();
        bufferManager.connect(path, null);
        ITextFileBuffer textFileBuffer = bufferManager.getTextFileBuffer(path);
        // Only the text is kept; the buffer is released right after.
        documentAtBeginning = textFileBuffer.getDocument().get();
        bufferManager.disconnect(path, null);
    }

    /**
     * Sets the contents of the compUnit to the stored document before refactoring. Attention: this works only if the document was not
     * changed since the last call of {@link #cacheDocument}.
     * @throws JavaModelException due to JDT API calls
     */
    public void restoreDocument() throws JavaModelException{
        compUnit.getBuffer().setContents(documentAtBeginning);
        // Saving with force set writes the restored text even if the file is out of sync with the
        // workspace.
        compUnit.save(null, true);
    }

    /**
     * Does the same as writeBackCompilationChanges. It is a separate protected method, so the
     * temporary writes made while checking can be overridden on their own.
     */
    protected void writeBackToCheckAccessModifierChange(CompilationUnit astRoot, ASTRewrite rewriter)
            throws CoreException, BadLocationException {
        writeBackCompilationChanges(astRoot, rewriter);
    }

    /**
     * Writes the ASTRoot and the rewriter back to the refactored Java code; the change can be reverted with {@link #undoChanges}.
     * @param astRoot unlocked compilation unit
     * @param rewriter for compilation unit
     * @throws CoreException due to JDT API calls
     * @throws BadLocationException due to JDT API calls
     */
    protected void writeBackCompilationChanges(CompilationUnit astRoot, ASTRewrite rewriter) throws CoreException, BadLocationException
    {
        ITextFileBufferManager bufferManager = null;
        IPath path = null;
        try {
            bufferManager = FileBuffers.getTextFileBufferManager();
            path  = astRoot.getJavaElement().getPath();
            bufferManager.connect(path, null);

            ITextFileBuffer textFileBuffer = bufferManager.getTextFileBuffer(path);
            IDocument document = textFileBuffer.getDocument();
            // The edit offsets come from astRoot, so the document must still hold the text that
            // astRoot was parsed from.
            TextEdit edit = rewriter.rewriteAST(document, null);

            // The returned UndoEdit describes exactly this edit and is what undoChanges later
            // applies.
            undoEdit = edit.apply(document);
            textFileBuffer.commit(null, false);
        } finally {
            /* Release the buffer in any case */
            try{
                bufferManager.disconnect(path, null);
            } catch (CoreException e){
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Formats the code in the given compilation unit.
     * @param unit the compilation unit to format
     */
    protected void formatCode(ICompilationUnit unit){

        ITextFileBufferManager bufferManager = null;
        IPath path = null;

        try {
            bufferManager = FileBuffers.getTextFileBufferManager();
            path  = unit.getPath();
            bufferManager.connect(path, null);

            ITextFileBuffer textFileBuffer = bufferManager.getTextFileBuffer(path);
            IDocument document = textFileBuffer.getDocument();

            CodeFormatter codeFormatter = ToolFactory.createCodeFormatter(null);
            // Formats the whole document, from offset 0 to its length, with an indentation level
            // of 0.
            TextEdit  edit = codeFormatter.format(CodeFormatter.K_COMPILATION_UNIT, document.get(), 0, document.getLength(), 0, null);
            if (edit == null) {
                return; // the formatter leaves source with syntax errors as it is
            }

            edit.apply(document);
            textFileBuffer.commit(null, false);

        } catch (CoreException e) {
            e.printStackTrace();
        } catch (MalformedTreeException e) {
            e.printStackTrace();
        } catch (BadLocationException e) {
            e.printStackTrace();
        } finally {
            try{
                bufferManager.disconnect(path, null);
            } catch (CoreException e){
                e.printStackTrace();
            }
        }

    }

}
