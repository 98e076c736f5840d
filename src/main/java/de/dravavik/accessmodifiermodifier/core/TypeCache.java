package de.dravavik.accessmodifiermodifier.core;

import de.dravavik.accessmodifiermodifier.core.util.DomJavaModelUtil;
import de.dravavik.accessmodifiermodifier.core.util.SearchHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.corext.util.JavaModelUtil;

/** 
 * Caches the compilation units, subtypes and anonymous subtypes of types used while refactoring.
 */
@SuppressWarnings("restriction")
public class TypeCache extends CompilationUnitChanger{
	
	/**
	 * Lazy per-type entry. Each field is filled on first request and kept for the lifetime of the
	 * TypeCache, with no invalidation.
	 */
	private class InnerCache{
		IType type;
		CompilationUnit astRoot;
		IType[] cachedSubtypes;
		/**
		 * Parallel to cachedSubtypes: the element at index i belongs to cachedSubtypes[i].
		 */
		List<CompilationUnit> cachedSubtypeUnits; // contains the compilation unit of a subtype in the same index
		List<TypeDeclaration> cachedSubtypeDecl; // contains the type declaration of a subtype in the same index
		List<ITypeBinding> cachedAnonymousBindings;
		
		InnerCache(IType type){
			this.type = type;
		}

		CompilationUnit getCompilationUnit() {
			if(astRoot == null){
				// The AST for a type is created once and then reused.
				this.astRoot = createCompilationUnit(this.type.getCompilationUnit(), true);
			}
			return this.astRoot;
		}
		
		List<TypeDeclaration> getSubtypesDecl() throws JavaModelException {
			if(this.cachedSubtypeDecl == null){
				// Calling cacheAllSubtypesAndCompUnits again would rebuild both lists from
				// scratch.
				this.cacheAllSubtypesAndCompUnits();
			}
			return this.cachedSubtypeDecl;
		}
		
		void cacheAllSubtypesAndCompUnits() throws JavaModelException {
			this.cachedSubtypeDecl = new ArrayList<TypeDeclaration>();
			this.cachedSubtypeUnits = new ArrayList<CompilationUnit>();
			
			this.findSubtypes();

			for(IType subtype : this.cachedSubtypes){
				// Subtype units come through the cache, so each unit is parsed once. The
				// TypeDeclaration found here then belongs to the same AST that
				// getCompilationUnit(subtype) returns.
				InnerCache cachedsubtype = findCachedType(subtype);
				CompilationUnit subtypeCompUnit = cachedsubtype.getCompilationUnit(); 
				
				this.cachedSubtypeUnits.add(subtypeCompUnit);
				TypeDeclaration subtypeDecl = DomJavaModelUtil.convertToTypeDeclaration(subtype, subtypeCompUnit);
				this.cachedSubtypeDecl.add(subtypeDecl);
			}
		}

		IType[] findSubtypes() throws JavaModelException {
			if(this.cachedSubtypes == null){
				this.cachedSubtypes = SearchHelper.getSubTypesFiltered(type, true, false);
			}
			return this.cachedSubtypes;
		}

		List<ITypeBinding> getAnonymousTypes() throws JavaModelException {
			if(this.cachedAnonymousBindings == null){
				cacheAllAnonymousTypes();
			}
			return this.cachedAnonymousBindings;
		}
		

		void cacheAllAnonymousTypes() throws JavaModelException {
			this.cachedAnonymousBindings = new ArrayList<ITypeBinding>();
			IType[] subtypes = SearchHelper.getSubTypesFiltered(type, false, true);
			ITypeBinding typeBind = DomJavaModelUtil.convertToITypeBinding(type, this.getCompilationUnit());
			
			// anonymous subtypes can be spread over several compilation units
			Set<CompilationUnit> compUnits = new HashSet<CompilationUnit>();

			for(IType subtype : subtypes){
				if(subtype.isAnonymous()){
					// The set is used so that a unit holding several anonymous subtypes is scanned
					// only once.
					compUnits.add(TypeCache.this.getCompilationUnit(subtype));
				}
			}
			
			for(CompilationUnit unit : compUnits){
				List<AnonymousClassDeclaration> anonymousDecls = DomJavaModelUtil.getAnonymousClasses(unit);
				for(AnonymousClassDeclaration anonymousClassDeclaration : anonymousDecls){
					ITypeBinding anonymousBind = anonymousClassDeclaration.resolveBinding();
					
					ITypeBinding loopBind = anonymousBind;
					// The whole superclass chain is walked, so anonymous classes extending an
					// indirect subclass of type are included. The contains check keeps each
					// binding once.
					while((loopBind = loopBind.getSuperclass()) != null){
						if(loopBind.getTypeDeclaration().isEqualTo(typeBind)){ // also an anonymous subtype of a parameterized form
							if(!this.cachedAnonymousBindings.contains(anonymousBind)){
								this.cachedAnonymousBindings.add(anonymousBind);
							}
						}
					}
					
				}
			}
		}
	}
		
	/**
	 * Entries are searched linearly and only ever added, never removed.
	 */
	List<InnerCache> cachedTypes = new ArrayList<InnerCache>();

	
	/** 
	 * Returns the cached or newly placed subtypes as an AST TypeDeclaration, 
	 * which contains all method nodes.
	 * If you want to modify the modifiers, it is easier and less error prone to use
	 * {@link TypeCache#getAllSubtypes(IType)} and {@link TypeCache#getCompilationUnit(IType)}
	 * @param type
	 * @return subtypes of IType type. 
	 * @throws JavaModelException
	 */
	@Deprecated
	public TypeDeclaration[] getAllSubtypesDeclarations(IType type)
			throws JavaModelException {
		
		if(type == null) return new TypeDeclaration[0];
		InnerCache cachedType = findCachedType(type);

		// A new array is built from the cached list on every call.
		return cachedType.getSubtypesDecl().toArray(new TypeDeclaration[cachedType.getSubtypesDecl().size()]);
	}
	
	/**
	 * Returns the cached or newly placed subtypes of java model element IType.
	 * @param type
	 * @return Returns all subtypes of type.
	 * @throws JavaModelException
	 */
	public IType[] getAllSubtypes(IType type) throws JavaModelException {
		if(type == null) return new IType[0];
		InnerCache cachedType = findCachedType(type);
		
		return cachedType.findSubtypes();
	}
	
	
	public CompilationUnit getCompilationUnit(IType type) {
		InnerCache cachedType = findCachedType(type);
		return cachedType.getCompilationUnit();
	}

	/**
	 * Matching is by key rather than identity, because different IType handles can denote the same
	 * type. An unknown type gets an empty entry added. type must not be null here; only some
	 * public callers check for null first.
	 */
	private InnerCache findCachedType(IType type) {
		for(InnerCache cachedType : cachedTypes){
			if(cachedType.type.getKey().equals(type.getKey())){
				return cachedType;
			}
		}
		
		InnerCache cache = new InnerCache(type);
		cachedTypes.add(cache);
		return cache;
	}

	public ITypeBinding[] getAllSubtypeBindings(IType type)
			throws JavaModelException {
		if(type == null) return new ITypeBinding[0];

		List<ITypeBinding> subtyps = new ArrayList<ITypeBinding>();
		TypeDeclaration[] declarations = this.getAllSubtypesDeclarations(type);
		for(TypeDeclaration declaration : declarations){
			subtyps.add(declaration.resolveBinding());
		}
		
		// Named subtypes come first, followed by anonymous ones.
		subtyps.addAll(this.getAllAnonymousSubtyps(type));
		
		return subtyps.toArray(new ITypeBinding[subtyps.size()]);
	}

	public List<ITypeBinding> getAllAnonymousSubtyps(IType type) throws JavaModelException {
		if(type == null) return new ArrayList<ITypeBinding>();
		
		InnerCache cachedType = findCachedType(type);
		
		return cachedType.getAnonymousTypes();
	}

	/** Filters the subtypes of type to remove all subtypes, which are not within the same package */
	@Deprecated
	public IType[] getSubtypesInSamePackage(IType type) throws JavaModelException {
		// For a null type, getAllSubtypes returns an empty array, so the loop never dereferences
		// type and an empty array is returned.
		List<IType> subtypesInPackage = new ArrayList<IType>();
		IType[] subtypes = this.getAllSubtypes(type);

		for(IType subtype : subtypes){
			if(JavaModelUtil.isSamePackage(subtype.getPackageFragment(), type.getPackageFragment())){
				subtypesInPackage.add(subtype);
			}
		}
		
		return subtypesInPackage.toArray(new IType[subtypesInPackage.size()]);
	}

}
